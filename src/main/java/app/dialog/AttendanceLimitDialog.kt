/*
 * Builds a dialog that edits two stored integers, maxAbs and maxDelays, in the app's preferences.
 * Both fields are filled from the stored values. The set button parses them, saves both, closes
 * the dialog and then calls onSaved, while bad input only shows a toast and keeps the dialog open.
 */
package app.dialog

import android.content.Context
import android.widget.Toast
import com.google.android.material.textfield.TextInputEditText
import zalbevik.android.gradehelper.R
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import settings.AppSettings

object AttendanceLimitDialog {
    fun createDialog(context: Context, onSaved: (() -> Unit)?): MaterialDialog {
        val dialog = MaterialDialog(context)
        dialog.cornerRadius(null, R.dimen.bottom_sheet_corner_radius)
        dialog.customView(R.layout.dialog_attendance_set_limit)
        // The buttons close it themselves: cancel always, set once the limits are saved.
        dialog.noAutoDismiss()

        dialog.title(R.string.attendance_dialog_set_limits_title)
        dialog.negativeButton(R.string.label_cancel) { dismissDialog(dialog) }
        dialog.positiveButton(R.string.label_set) { saveLimits(context, onSaved, dialog) }

        val view = dialog.getCustomView()
        val preferences = AppSettings.getPreferences(context)
        // Unset keys fall back to 14 for both limits.
        val maxAbs = preferences.getInt("maxAbs", 14)
        val maxDelays = preferences.getInt("maxDelays", 14)
        view.findViewById<TextInputEditText>(R.id.etAbsences)
            .setText(String.format("%d", maxAbs))
        view.findViewById<TextInputEditText>(R.id.etDelays)
            .setText(String.format("%d", maxDelays))

        return dialog
    }

    private fun dismissDialog(dialog: MaterialDialog) = dialog.dismiss()

    private fun saveLimits(context: Context,onSaved: (() -> Unit)?, dialog: MaterialDialog) {
        val etMaxAbsences = dialog.findViewById<TextInputEditText>(R.id.etAbsences)
        val etMaxDelays = dialog.findViewById<TextInputEditText>(R.id.etDelays)

        val maxAbs: Int
        val maxDelays: Int
        // Both values are parsed before anything is written, so an empty field, non-digits or a
        // number beyond Int range stores neither; negative numbers parse and are kept.
        try {
            maxAbs = Integer.parseInt(etMaxAbsences.text.toString())
            maxDelays = Integer.parseInt(etMaxDelays.text.toString())
        } catch (ex: java.lang.Exception) {
            Toast.makeText(context, R.string.message_error, Toast.LENGTH_SHORT)
                .show()
            return
        }

        val prefs = AppSettings.getPreferences(context)
        val editor = prefs.edit()
        editor.putInt("maxAbs", maxAbs)
        editor.putInt("maxDelays", maxDelays)
        // One editor holds both puts, so they are written together; apply() saves in the
        // background.
        editor.apply()

        // Dismissed first, so onSaved runs after the dialog is closed.
        dialog.dismiss()
        onSaved?.invoke()
    }
}
