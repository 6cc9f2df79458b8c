/*
 * Builds a details dialog for one recording, passed as a Bundle with Filename and LastModified
 * strings, using the caller's DialogBehavior. Its views are filled when it is shown. Edit closes
 * it and opens a separate rename bottom sheet, whose rename button hands that sheet and the typed
 * text to onRename. Delete closes it before calling onDelete.
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.functions.Function2
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import zalbevik.android.gradehelper.R
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.DialogBehavior
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.callbacks.onShow
import com.afollestad.materialdialogs.customview.customView
import util.ext.StringUtils

object RecordingDetailsDialog {
    fun createDetailsDialog(context: Context, recording: Bundle, behaviorConfig: DialogBehavior, onRename: Function2<MaterialDialog?, String?, Unit?>?, onDelete: (() -> Unit)?): MaterialDialog {
        val dialog = MaterialDialog(context, behaviorConfig)
        dialog.cornerRadius(null, R.dimen.bottom_sheet_corner_radius)
        dialog.negativeButton(R.string.label_close, null, null)
        dialog.customView(R.layout.dialog_recording_details)
        // Runs on every show, so the text and listeners are set again each time.
        dialog.onShow {
            val btEdit = it.findViewById<Button>(R.id.btEdit)
            val btDelete = it.findViewById<Button>(R.id.btDelete)
            val title = it.findViewById<TextView>(R.id.tvTitle)
            val date = it.findViewById<TextView>(R.id.tvDate)

            // A missing Filename shows an empty title; a missing LastModified passes "-" to
            // formatDate.
            title.text = recording.getString("Filename", "")
            date.text = StringUtils.formatDate(
                recording.getString("LastModified", "-")
            )
            btEdit.setOnClickListener {
                dialog.dismiss()

                // The rename sheet always uses a wrap-content BottomSheet, whatever behaviorConfig
                // the details dialog got.
                val editDialog = MaterialDialog(context, BottomSheet(LayoutMode.WRAP_CONTENT))
                editDialog.cornerRadius(null, R.dimen.bottom_sheet_corner_radius)
                editDialog.customView(R.layout.dialog_edittext)
                editDialog.title(R.string.recordings_dialog_rename_recording)
                editDialog.negativeButton(R.string.label_cancel, null) { it.dismiss() }
                editDialog.positiveButton(R.string.label_rename, null) {
                    // The text is read at click time, and the rename dialog itself is passed along
                    // so onRename can act on it.
                    onRename?.invoke(it, it.findViewById<TextInputEditText>(R.id.et_input).text.toString())
                }
                editDialog.onShow {
                    val textField = it.findViewById<TextInputLayout>(R.id.textField)
                    textField.setHint(R.string.recordings_dialog_new_name)
                }

                editDialog.show()
            }
            btDelete.setOnClickListener {
                // Closed before the callback, so onDelete runs with the details dialog already
                // gone.
                dialog.dismiss()
                onDelete?.invoke()
            }
        }

        return dialog
    }
}
