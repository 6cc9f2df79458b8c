package fj

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.core.os.bundleOf
import app.collaborative.TimetableSetupBottomSheet
import app.dialog.ConfirmationDialog
import app.timetable2.TimetableCallbacks
import zalbevik.android.gradehelper.BaseActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Timetable

/**
 * The steps of the timetable options: share a timetable (a local one is confirmed first), pick it,
 * add a shared one, and confirm a delete or quit.
 */
object TimetableOperations {

    /** Sharing a local timetable asks first; a shared one goes straight on. */
    fun resolveTimetable(
        activity: FragmentActivity,
        manager: FragmentManager,
        timetable: Timetable,
        onSuccess: () -> Unit,
        onDismiss: () -> Unit,
    ) {
        if (timetable is CollaborativeTimetable) {
            onSuccess()
            return
        }
        val dialog = ConfirmationDialog.create(
            activity, R.drawable.ic_timetable, R.string.collaborative_timetable_dialog_create_invitation_title,
            R.string.collaborative_timetable_dialog_create_invitation_message,
            R.string.collaborative_timetable_dialog_create_invitation_send_options,
            { it.dismiss(); onSuccess() }, R.string.label_cancel
        )
        dialog.setOnCancelListener { onDismiss() }
        dialog.show()
    }

    /** Makes [timetable] the selected one. */
    fun pickTimetable(activity: FragmentActivity, manager: FragmentManager, timetable: Timetable) {
        (activity as? TimetableCallbacks ?: manager.fragments.filterIsInstance<TimetableCallbacks>().firstOrNull())
            ?.saveSelectedTimetable(activity, timetable)
    }

    /** The shared-timetable add of the timetable lists: the setup sheet for a shared timetable, on [manager]. */
    fun dismissScreen(activity: BaseActivity, manager: FragmentManager, onDismiss: () -> Unit) {
        TimetableSetupBottomSheet().apply { arguments = bundleOf("isCollaborativeTimetable" to true) }
            .show(manager, TimetableSetupBottomSheet::class.java.simpleName)
    }

    /** Asks before a delete (or, for a member of a shared timetable, a quit); [onConfirm] runs on yes. */
    fun confirmDeleteOrQuit(context: Context, timetable: Timetable, onConfirm: () -> Unit) {
        val quit = timetable is CollaborativeTimetable &&
            com.google.firebase.auth.FirebaseAuth.getInstance().uid?.let { timetable.isOwner(it) } != true
        ConfirmationDialog.create(
            context, R.drawable.ic_timetable,
            if (quit) R.string.timetable_commit_quit else R.string.timetable_commit_delete,
            if (quit) R.string.collaborative_timetable_dialog_quit_message else R.string.timetable_commit_dialog_delete_message,
            if (quit) R.string.collaborative_timetable_dialog_quit_action_positive else R.string.collaborative_timetable_dialog_delete_action_positive,
            { it.dismiss(); onConfirm() }, R.string.label_cancel, destructive = true
        ).show()
    }
}
