package app.nortaria

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import zalbevik.android.gradehelper.R

/** The options of a subject in the picker: open its details (unless [openEnabled] is false), edit it, delete it. */
object SubjectOptionsDialog {
    fun create(
        context: Context,
        onOpen: () -> Unit,
        onCommit: () -> Unit,
        onDelete: () -> Unit,
        cancellable: Boolean = true,
        openEnabled: Boolean = true,
    ): MaterialDialog = MaterialDialog(context)
        .cancelable(cancellable)
        .listItems(res = R.array.subject_options, disabledIndices = if (openEnabled) null else intArrayOf(0)) { _, index, _ ->
            when (index) {
                0 -> onOpen()
                1 -> onCommit()
                else -> onDelete()
            }
        }
}
