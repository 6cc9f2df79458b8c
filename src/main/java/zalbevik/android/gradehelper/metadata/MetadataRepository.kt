package zalbevik.android.gradehelper.metadata

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import zalbevik.android.gradehelper.realm.Metadata
import zalbevik.android.gradehelper.realm.Metadata.MetadataType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * The attachments of the event being edited: its local files (images, PDFs) listed while editing,
 * the files that images are copied into, and opening an attachment.
 */
class MetadataRepository(context: Context) {
    private val context = context.applicationContext
    private val metadataState = MutableStateFlow<List<Metadata>>(emptyList())

    fun observe(): StateFlow<List<Metadata>> = metadataState

    /** Keeps the list's files (images and PDFs); links have no local file. */
    fun updateLocalMetadata(list: List<Metadata>) {
        metadataState.value = list.filter { it.type != MetadataType.URL }
    }

    fun remove(metadata: Metadata) {
        metadataState.value = metadataState.value.filter { it != metadata }
        // An image copied into the app's files goes with its attachment.
        if (metadata.type == MetadataType.IMAGE) {
            File(metadata.url).takeIf { it.parentFile == imagesDir(context) }?.delete()
        }
    }

    /** Copies the picked image into the app's files; the copy's path, or null on failure. */
    suspend fun saveImageUri(uri: Uri): String? = withContext(Dispatchers.IO) {
        val file = createImageFile(context) ?: return@withContext null
        try {
            val copied = context.contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { input.copyTo(it) }
                true
            } ?: false
            if (copied) file.absolutePath else null.also { file.delete() }
        } catch (e: IOException) {
            Log.e(TAG, "Error copying image", e)
            file.delete()
            null
        }
    }

    /** A PDF stays where it is (its read permission was made persistable); its uri. */
    suspend fun savePdfUri(uri: Uri): String? = uri.toString()

    /** The camera's file when it took the picture; otherwise the empty file is removed. */
    suspend fun saveCapturedImage(success: Boolean, file: File?): String? = withContext(Dispatchers.IO) {
        if (file == null) return@withContext null
        if (success && file.length() > 0) file.absolutePath else {
            file.delete()
            null
        }
    }

    companion object {
        private const val TAG = "MetadataRepository"
        private const val AUTHORITY = "zalbevik.android.gradehelper.provider"

        private fun imagesDir(context: Context) = File(context.filesDir, "images")

        @JvmStatic
        fun createImageFile(context: Context): File? = try {
            val dir = imagesDir(context).apply { mkdirs() }
            File(dir, UUID.randomUUID().toString() + ".jpg").apply { createNewFile() }
        } catch (e: IOException) {
            Log.e(TAG, "Error creating image file", e)
            null
        }

        @JvmStatic
        fun openImage(context: Context, metadata: Metadata) {
            val uri = FileProvider.getUriForFile(context, AUTHORITY, File(metadata.url))
            view(context, uri, "image/*")
        }

        @JvmStatic
        fun openPdf(context: Context, metadata: Metadata) {
            view(context, Uri.parse(metadata.url), "application/pdf")
        }

        @JvmStatic
        fun open(context: Context, metadata: Metadata) {
            when (metadata.type) {
                MetadataType.IMAGE -> openImage(context, metadata)
                MetadataType.PDF -> openPdf(context, metadata)
                else -> view(context, Uri.parse(metadata.url), null)
            }
        }

        private fun view(context: Context, uri: Uri, type: String?) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                if (type != null) setDataAndType(uri, type) else data = uri
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, "No app opens $uri", e)
            }
        }
    }
}
