/*
 * Extension functions on the Google Drive client that upload, delete, download and list files and
 * find or create folders. Blocking network calls go through executeRequest or downloadTo, which
 * switch to Dispatchers.IO, so callers may use any coroutine context. Most functions log failures
 * and return null or an empty list instead of throwing, while downloadFile lets exceptions
 * propagate. getOrCreateFolder searches with listFiles before creating a folder.
 */
package drive

import android.util.Log
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveRequest
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Uploads a [file] with [name] to the folder [parentId] in the Drive folder. */
suspend fun Drive.uploadFile(file: File, name: String, parentId: String): String? {
  // The new file gets one parent and is uploaded with a generic binary MIME type.
  val driveFile = com.google.api.services.drive.model.File().apply {
    parents = listOf(parentId)
    this.name = name
  }

  return try {
    files()
      .create(driveFile, FileContent("application/octet-stream", file))
      .executeRequest()
      .id
  } catch (e: Exception) {
    // A null result signals to the caller that the upload failed.
    Log.e("DriveExtensions", "Error occurred when creating a Drive file", e)
    return null
  }
}

suspend fun Drive.deleteFile(fileId: String) {
  try {
    files()
      .delete(fileId)
      .executeRequest()
  } catch (e: Exception) {
    Log.e("DriveExtensions", "Error occurred when deleting files", e)
  }
}

suspend fun Drive.downloadFile(fileId: String, file: File) {
  // Opening with append set to false truncates any existing content, and use closes the stream
  // even if the download throws.
  return FileOutputStream(file, false).use { out -> files().get(fileId).downloadTo(out) }
}

suspend fun Drive.Files.Get.downloadTo(out: OutputStream): Unit =
  withContext(Dispatchers.IO) {
    executeMediaAndDownloadTo(out)
  }

/**
 * Runs the blocking execute on the IO dispatcher and returns the parsed response, with exceptions
 * reaching the caller.
 */
suspend fun <T> DriveRequest<T>.executeRequest(): T = withContext(Dispatchers.IO) {
  execute()
}

/**
 * Get the ID of the folder in Drive by its [name]. If there are no folders with such name, create
 * one.
 */
suspend fun Drive.getOrCreateFolder(
  name: String,
  parentId: String? = null
): String? {
  // Picking the smallest matching ID returns the same folder while the duplicates stay unchanged.
  // A failed listing yields an empty list, which leads to a new folder being created.
  val existingFolderId = listFiles(parentId ?: "root", "application/vnd.google-apps.folder")
    .filter { it.name == name && it.trashed != true }
    .map { it.id }
    .minOrNull()
  if (existingFolderId != null) {
    return existingFolderId
  }

  val folder = com.google.api.services.drive.model.File().apply {
    this.name = name
    parents = listOf(parentId ?: "root")
    mimeType = DriveMimeType.folder().value
  }

  return try {
    files()
      .create(folder)
      .executeRequest()
      .id
  } catch (e: Exception) {
    Log.e("DriveExtensions", "Error occurred when fetching or creating a Drive folder", e)
    return null
  }
}

suspend fun Drive.listAppDataFiles(): List<com.google.api.services.drive.model.File>  {
  return try {
    files()
      .list()
      .apply {
        // Restricts the search to the app's private data space and requests only three fields per
        // file.
        spaces = "appDataFolder"
        fields = "files(id,name,modifiedTime)"
      }
      .executeRequest().files!!
  } catch (e: Exception) {
    Log.e("DriveExtensions", "Error occurred when querying files from user's AppData folder", e)
    emptyList()
  }
}
/** List all the files in the given [parentId] folder, who also has the given [mimeType]. */
suspend fun Drive.listFiles(
  parentId: String? = null,
  mimeType: String? = null
): List<com.google.api.services.drive.model.File> {
  // For parentId abc and the folder MIME type this builds: 'abc' in parents and mimeType =
  // 'application/vnd.google-apps.folder'.
  val query = StringBuilder()
  if (parentId != null) {
    // Quotes and backslashes are escaped so the value cannot break out of the query literal
    query.append("'${parentId.replace("\\", "\\\\").replace("'", "\\'")}' in parents")
  }
  if (mimeType != null) {
    if (query.isNotEmpty()) {
      query.append(" and ")
    }
    query.append("mimeType = '${mimeType.replace("\\", "\\\\").replace("'", "\\'")}'")
  }
  return try {
    files()
      .list()
      .apply {
        spaces = "drive"
        fields = "nextPageToken, files(id,name,modifiedTime,trashed)"
        // A single request is made, so at most 1000 files are returned.
        this.pageSize = 1000
        if (query.isNotEmpty()) {
          q = query.toString()
        }
      }
      .executeRequest().files!!
  } catch (e: Exception) {
    Log.e("DriveExtensions", "Error occurred when querying files from Drive", e)
    emptyList()
  }
}
