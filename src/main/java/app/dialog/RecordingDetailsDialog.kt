package app.dialog

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import callback.Function2
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import zalbevik.android.gradehelper.R
import sheet.BottomSheet
import sheet.BottomSheetBehaviorConfig
import sheet.BottomSheetSize
import sheetbehavior.SizedBehavior
import sheetcallback.BottomSheetCallbacks
import sheetview.BottomSheetContent
import util.ext.StringUtils

/**
 * Sheet showing a recording's name and date, with rename and delete actions.
 */
object RecordingDetailsDialog {
    fun createDetailsDialog(context: Context, recording: Bundle, behaviorConfig: BottomSheetBehaviorConfig, onRename: Function2<BottomSheet?, String?, Unit?>?, onDelete: (() -> Unit)?): BottomSheet {
        val dialog = BottomSheet(context, behaviorConfig)
        dialog.setCornerRadius(null, R.dimen.bottom_sheet_corner_radius)
        dialog.setNegativeButton(R.string.label_close, null, null)
        BottomSheetContent.setContent(dialog, R.layout.dialog_recording_details,
            cacheView = true,
            useFullHeight = true
        )
        BottomSheetCallbacks.setOnShow(dialog) {
            val btEdit = it.findViewById<Button>(R.id.btEdit)
            val btDelete = it.findViewById<Button>(R.id.btDelete)
            val title = it.findViewById<TextView>(R.id.tvTitle)
            val date = it.findViewById<TextView>(R.id.tvDate)

            // Missing keys show an empty title and "-" as the date input.
            title.text = recording.getString("Filename", "")
            date.text = StringUtils.formatDate(
                recording.getString("LastModified", "-")
            )
            btEdit.setOnClickListener {
                // The details sheet closes before the rename sheet opens, so the two never show at
                // once.
                dialog.dismiss()

                // A separate wrap-content sheet, not the caller's behaviorConfig.
                val editDialog = BottomSheet(context, SizedBehavior(BottomSheetSize.WRAP_CONTENT))
                editDialog.setCornerRadius(null, R.dimen.bottom_sheet_corner_radius)
                BottomSheetContent.setContent(editDialog, R.layout.dialog_edittext, cacheView = true)
                editDialog.build()
                editDialog.setTitle(R.string.recordings_dialog_rename_recording)
                editDialog.setNegativeButton(R.string.label_cancel, null) { it.dismiss() }
                editDialog.setPositiveButton(R.string.label_rename, null) {
                    // The callback gets the rename sheet and the typed text. This handler does not
                    // dismiss the sheet, so closing it is left to onRename.
                    onRename?.invoke(it, it.findViewById<TextInputEditText>(R.id.et_input).text.toString())
                }
                BottomSheetCallbacks.setOnShow(editDialog, {
                    val textField = it.findViewById<TextInputLayout>(R.id.textField)
                    textField.setHint(R.string.recordings_dialog_new_name)
                })

                editDialog.show()
            }
            btDelete.setOnClickListener {
                // The sheet is dismissed before onDelete runs.
                dialog.dismiss()
                onDelete?.invoke()
            }
        }

        return dialog
    }
}
