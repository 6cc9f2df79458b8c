/*
 * Base for bottom-sheet dialog fragments. onCreate sets the sheet style. onCreateDialog builds a
 * BottomSheetDialog with that theme and hooks a show listener that applies the constructor flags
 * to the sheet's BottomSheetBehavior. onStart limits the window width, and subclasses can read
 * surface and outline colours that switch on dark mode.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.livedata.ThemeAttributes
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import zalbevik.android.gradehelper.R
import com.google.android.material.elevation.SurfaceColors
import util.ext.DimenUtils
import util.ext.isDarkMode

open class BaseBottomSheet(
    private val expandOnShow: Boolean = true,
    private val skipCollapsed: Boolean = false
) : BottomSheetDialogFragment() {
    companion object {
        const val DEFAULT_SPAN = 8
    }

    /**
     * The cast holds because onCreateDialog always returns a BottomSheetDialog; if the sheet
     * container is not found, neither flag is applied.
     */
    private fun configureBottomSheet(sheet: BaseBottomSheet, dialogInterface: DialogInterface?) {
        val bottomSheetDialog = dialogInterface as BottomSheetDialog
        val bottomSheetInternal: View? =
            bottomSheetDialog.findViewById(R.id.design_bottom_sheet)
        if (bottomSheetInternal != null) {
            val bottomSheetBehavior: BottomSheetBehavior<View?> =
                BottomSheetBehavior.from(bottomSheetInternal)

            // Expand fully when opening
            if (sheet.expandOnShow) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }

            // Skip the collapsed state when configured
            bottomSheetBehavior.skipCollapsed = sheet.skipCollapsed
        }
    }


    /**
     * JvmName keeps these getters from compiling to getSurfaceColor() and getOutlineColor(), which
     * would clash with the functions below.
     */
    protected val surfaceColor: Int
        @JvmName("surfaceColorValue") get() = getSurfaceColor()

    protected val outlineColor: Int
        @JvmName("outlineColorValue") get() = getOutlineColor()

    /**
     * Dark mode gets a fixed translucent white, otherwise the Material SURFACE_1 tint. When the
     * fragment is not attached, the fallback's requireContext() throws IllegalStateException, so
     * call this only while attached.
     */
    protected fun getSurfaceColor(): Int {
        return context?.let {
            if (it.isDarkMode()) {
                Color.parseColor("#10ffffff")
            } else {
                SurfaceColors.SURFACE_1.getColor(requireContext())
            }
        } ?: run {
            SurfaceColors.SURFACE_1.getColor(requireContext())
        }
    }

    /**
     * Same attached-only rule as getSurfaceColor; dark mode uses colorOutline and light mode
     * colorSurfaceVariant.
     */
    protected fun getOutlineColor(): Int {
        return context?.let {
            if (it.isDarkMode()) {
                ThemeAttributes.resolveAttributeData(requireContext(), R.attr.colorOutline)
            } else {
                ThemeAttributes.resolveAttributeData(requireContext(), R.attr.colorSurfaceVariant)
            }
        } ?: run {
            ThemeAttributes.resolveAttributeData(requireContext(), R.attr.colorSurfaceVariant)
        }

    }

    /** Closes the sheet, also after its state was saved (for sheets that hold back the back key). */
    protected fun dismissAllowed() = dismissAllowingStateLoss()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here, before onCreateDialog, because the dialog is built with the theme this call
        // stores.
        setStyle(STYLE_NORMAL, R.style.BottomDialogStyle)
    }

    override fun onStart() {
        super.onStart()
        // Width is the smaller of the screen width and dpToPx(480): if that gives 1440, a 1080-px
        // screen keeps 1080 and a 2560-px one gets 1440.
        val baseWidth =
            if (resources.displayMetrics.widthPixels < DimenUtils.dpToPx(480)) resources.displayMetrics.widthPixels else DimenUtils.dpToPx(
                480
            )
        dialog?.window?.setLayout(baseWidth, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var dialog = BottomSheetDialog(requireContext(), theme)
        // The behaviour is set on show, when the dialog's content and its sheet container are in
        // place.
        dialog.setOnShowListener { dialogInterface ->
            // Configure the bottom sheet behavior when the dialog is shown
            configureBottomSheet(this, dialogInterface)
        }
        return dialog
    }
}
