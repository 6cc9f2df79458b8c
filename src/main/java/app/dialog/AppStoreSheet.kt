/*
 * Shows a bottom sheet that offers one fixed store web address two ways: tapping the card opens it
 * through an ACTION_VIEW intent, and a QR code of the same address is drawn into a Bitmap and
 * handed to Glide. onCreateView inflates the binding, styles the views from theme colours and the
 * BaseBottomSheet outline colour, and builds the QR code. An encoding failure is logged, and the
 * sheet still opens without a code.
 */
package app.dialog

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.livedata.ThemeAttributes
import com.bumptech.glide.Glide
import zalbevik.android.gradehelper.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.WriterException
import imaging.ImageOptions
import com.google.zxing.common.BitMatrix
import databinding.AppStoreBinding

class AppStoreSheet : BaseBottomSheet() {
    private var binding: AppStoreBinding? = null
    /**
     * Throws NullPointerException when read before onCreateView sets binding.
     */
    private val b: AppStoreBinding
        get() = binding!!

    companion object {
        const val DEFAULT_SPAN2 = 8
    }

    // Encoding failures other than invalid arguments are left to the caller
    @Throws(WriterException::class)
    private fun getQRcodeBitmap(): Bitmap? {
        val w = 500
        val bitMatrix: BitMatrix
        try {
            val writer = QRCodeWriter()
            bitMatrix = writer.encode(
                "https://apps.apple.com/app/school-planner-timetable/id6474174333",
                BarcodeFormat.QR_CODE,
                w, w, null
            )
        } catch (e: IllegalArgumentException) {
            // Rejected encoder arguments give no bitmap rather than an exception.
            return null
        }
        val width = bitMatrix.width
        val h = bitMatrix.height
        val pixels = IntArray(width * h)
        for (y in 0 until h) {
            // Pixels are stored row by row: with width 500, module (3, 2) lands at index 2 * 500 +
            // 3 = 1003.
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, 500, 0, 0, width, h)
        return bitmap;
    }

    fun isDialogShowing(): Boolean {
        // True only while a dialog exists, is visible and the fragment is not being removed.
        return dialog != null && dialog!!.isShowing && !isRemoving
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = AppStoreBinding.inflate(inflater, container, false)
        b.b.setOnClickListener { openAppStore()  }
        b.b.setCardBackgroundColor(
            ThemeAttributes.resolveAttributeData(inflater.context, R.attr.colorPrimary)
                .let {
                    // Keeps the primary colour's red, green and blue but sets alpha to 25 of 255,
                    // so the card gets a faint tint; for example, opaque 0x6200EE becomes
                    // 0x196200EE.
                    Color.argb(25, Color.red(it),  Color.green(it),  Color.blue(it))
                }
        )

        try {
            // getQRcodeBitmap runs before Glide is called, so a WriterException from it skips
            // loading entirely and lands in the catch below.
            Glide.with(b.d)
                .load(getQRcodeBitmap())
                .apply(ImageOptions.defaults())
                .into(b.d)
        } catch (e: WriterException) {
            Log.e("AppleBottomSheetFrag", "Failed to generate QR code.", e);
        }

        b.e.setCardBackgroundColor(
            getOutlineColor()
        )
        b.e.setStrokeColor(
            getOutlineColor()
        )

        return b.root
    }

    private fun openAppStore() {
        val intent = Intent(Intent.ACTION_VIEW);
        intent.data = Uri.parse("https://apps.apple.com/app/school-planner-timetable/id6474174333")
        try {
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // context is null once the fragment is detached, and then the failure shows nothing.
            context?.let {
                Toast.makeText(it, R.string.message_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

}
