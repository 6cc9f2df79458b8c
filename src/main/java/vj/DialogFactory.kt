/*
 * Wraps ConfirmationDialog so the caller's action gets a dialog that is already dismissed. Also
 * builds a progress dialog from a layout, with a message.
 */
package vj

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.dialog.ConfirmationDialog
import zalbevik.android.gradehelper.R

/** The timetable screens' prompts: a confirmation whose action closes it first, and a progress dialog. */
object DialogFactory {
    fun buildBottomSheet(
        context: Context,
        @DrawableRes icon: Int,
        @StringRes title: Int,
        @StringRes message: Int,
        @StringRes actionText: Int,
        action: (Dialog) -> Unit,
        @StringRes neutralButton: Int,
    ): Dialog = ConfirmationDialog.create(context, icon, title, message, actionText, { dialog ->
        dialog.dismiss()
        // dismiss() runs first, so the action never has to close the sheet itself.
        action(dialog)
    }, neutralButton)

    fun buildProgress(context: Context, @StringRes message: Int): Dialog = Dialog(context).apply {
        setContentView(R.layout.dialog_progress_indeterminate)
        findViewById<TextView>(R.id.text).setText(message)
        // Back and outside taps cannot close it, so the caller must dismiss it.
        setCancelable(false)
    }
}
