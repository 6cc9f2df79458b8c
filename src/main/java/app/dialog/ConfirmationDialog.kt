package app.dialog

import android.app.Dialog
import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.livedata.ThemeAttributes
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import zalbevik.android.gradehelper.R

/**
 * The app's confirmation dialog: icon, title, message, a positive button whose click gets the
 * dialog (the caller closes it), and a negative button that closes it. A destructive action
 * shows its button in the theme's error colour.
 */
object ConfirmationDialog {
    /** The notice that an entity can't be saved while no planner is selected. */
    @JvmStatic
    operator fun invoke(context: Context): Dialog = MaterialDialog(context)
        .title(R.string.label_planner)
        .message(R.string.commit_no_planner_selected)
        .positiveButton(android.R.string.ok)
        .cornerRadius(res = R.dimen.bottom_sheet_corner_radius)

    @JvmStatic
    fun create(
        context: Context,
        @DrawableRes icon: Int,
        @StringRes title: Int,
        @StringRes message: Int,
        @StringRes positive: Int,
        onPositive: (Dialog) -> Unit,
        @StringRes negative: Int,
        cancelable: Boolean = true,
        destructive: Boolean = false,
    ): Dialog {
        val dialog = MaterialDialog(context)
            .icon(icon)
            .title(title)
            .message(message)
            .positiveButton(positive) { onPositive(it) }
            .negativeButton(negative) { it.dismiss() }
            .noAutoDismiss()
            .cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            .cancelable(cancelable)
        if (destructive) {
            dialog.getActionButton(WhichButton.POSITIVE)
                .updateTextColor(ThemeAttributes.resolveAttributeData(context, com.google.android.material.R.attr.colorError))
        }
        return dialog
    }
}
