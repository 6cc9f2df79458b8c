/*
 * Builds a menu dialog for one timetable with four actions: select, share, rename, and delete or
 * leave. Each button closes the dialog before it runs the caller's callback. Together, isShared
 * and isAdmin pick the layout: for a shared timetable the user does not administer, the share
 * button is hidden and delete becomes a quit action. The dialog is returned without being shown.
 */
package app.collaborative

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogBehavior
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import zalbevik.android.gradehelper.R

object TimetableManagerDialogs {

    fun buildTimetableManagerDialog(
        context: Context,
        selectCallback: () -> Unit,
        inviteCallback: () -> Unit,
        editCallback: () -> Unit,
        deleteCallback: () -> Unit,
        isShared: Boolean,
        isAdmin: Boolean,
        dialogBehavior: DialogBehavior = MaterialDialog.DEFAULT_BEHAVIOR,
    ): MaterialDialog {
        return MaterialDialog(context, dialogBehavior).apply {
            // This inflates the layout that getCustomView reads below, so it must run first.
            customView(R.layout.dialog_timetable_manager, scrollable = false)
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)

            with(getCustomView()) {
                findViewById<View>(R.id.btnSelect)
                    .setOnClickListener {
                        // Inside the with block, this is the custom view, so this@apply is needed
                        // to pass the dialog itself.
                        onSelectClick(this@apply, selectCallback, it)
                    }
                findViewById<View>(R.id.btnInvite).let {
                    // Example: isShared = true and isAdmin = false gives GONE. A timetable that is
                    // not shared, or one the user administers, keeps the button VISIBLE.
                    it.visibility = if (isShared && !isAdmin) View.GONE else View.VISIBLE
                    it.setOnClickListener {
                        onInviteClick(this@apply, inviteCallback, it)
                    }
                }
                // The label is set here whatever the flags are.
                findViewById<TextView>(R.id.textInvite)
                    .setText(R.string.label_share)

                findViewById<View>(R.id.btnRename)
                    .setOnClickListener {
                        onRenameClick(this@apply, editCallback, it)
                    }
                findViewById<View>(R.id.btnDelete)
                    .setOnClickListener {
                        onDeleteClick(this@apply, deleteCallback, it)
                    }

                (findViewById<View>(R.id.ivDelete) as ImageView)
                    .let {
                        // This uses the same condition as the share button, so a user who has the
                        // share button hidden sees an exit icon and the quit text instead of
                        // delete.
                        if (isShared && !isAdmin) it.setImageResource(R.drawable.ic_exit_to_app)
                        else it.setImageResource(R.drawable.ic_delete_outline)
                    }
                findViewById<TextView>(R.id.textDelete)
                    .let {
                        if (isShared && !isAdmin) it.setText(R.string.timetable_commit_quit)
                        else it.setText(R.string.label_delete)
                    }
            }
        }
    }

    private fun onSelectClick(
        bottomSheet: MaterialDialog,
        onSelectClick: () -> Unit,
        view: View,
    ) {
        // Closing first means that a callback which opens another dialog or screen does so with
        // this one already gone.
        bottomSheet.dismiss()
        onSelectClick()
    }

    private fun onInviteClick(
        bottomSheet: MaterialDialog,
        onInviteClick: () -> Unit,
        view: View,
    ) {
        bottomSheet.dismiss()
        onInviteClick()
    }

    private fun onRenameClick(
        bottomSheet: MaterialDialog,
        onRenameClick: () -> Unit,
        view: View,
    ) {
        bottomSheet.dismiss()
        onRenameClick()
    }

    private fun onDeleteClick(
        bottomSheet: MaterialDialog,
        onDeleteClick: () -> Unit,
        view: View,
    ) {
        bottomSheet.dismiss()
        onDeleteClick()
    }

}
