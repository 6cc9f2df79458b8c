/*
 * Routes the timetable screens' actions to dialogs, sheets, preferences and the lessons view
 * model, and keeps no state of its own beyond the implementer's LessonsViewModel. The async entry
 * points that take a timetable first check it for null and show the no-timetables prompt instead
 * of going on. The options sheet picks local or shared handling for each action from two values
 * fixed when the sheet is built: whether the timetable is a CollaborativeTimetable, and whether
 * the signed-in Firebase user owns it. Quitting ends in confirmDeleteOrQuit, which wraps the view
 * model call in a progress dialog and turns a non-null result into an error toast.
 */
package app.timetable2

import android.content.Context
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.viewmodel.LessonsViewModel
import kotlinx.coroutines.launch

import com.google.firebase.Firebase
import com.google.firebase.auth.auth

import zalbevik.android.gradehelper.BaseActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Timetable

import fj.TimetableOperations

import app.collaborative.CollaborativeTimetableCreateInvitationBottomSheetFragment
import app.collaborative.TimetableManagerDialogs
import app.collaborative.TimetableSetupBottomSheet

import nj.EntityNavigator

import settings.AppSettings as AppPreferences

import vj.DialogFactory

/**
 * What the timetable screens do with timetables: select, create, the options sheet (edit, share,
 * delete or quit), the no-timetables prompt. An implementer hands in its LessonsViewModel.
 */
interface TimetableCallbacks {
    val lessonsViewModel: LessonsViewModel

    /** A member quits a shared timetable (the options sheet's relabelled delete). */
    fun quitTimetable(activity: FragmentActivity, timetable: Timetable) {
        // Runs in the activity's lifecycleScope, so the work is cancelled if the activity is
        // destroyed. The finally block in confirmDeleteOrQuit still dismisses the progress dialog.
        activity.lifecycleScope.launch { confirmDeleteOrQuit(activity, timetable) }
    }

    suspend fun resolveTimetableAsync(
        activity: FragmentActivity,
        manager: FragmentManager,
        timetable: Timetable?,
        onSuccess: () -> Unit,
    ) {
        // With no timetable there is nothing to resolve: the user is offered to create one, and
        // onSuccess is never called.
        if (timetable == null) {
            showNoTimetablesDialog(activity, manager)
            return
        }
        // Dismissal finishes the activity only when it is a BaseActivity; any other activity stays
        // open.
        TimetableOperations.resolveTimetable(
            activity,
            manager,
            timetable,
            onSuccess = onSuccess,
            onDismiss = {
                (activity as? BaseActivity)?.finishActivity()
            }
        )
    }

    suspend fun pickTimetableAsync(
        activity: FragmentActivity,
        manager: FragmentManager,
        timetable: Timetable?,
    ) {
        // Null is handled as in resolveTimetableAsync, so picking never reaches
        // TimetableOperations without a timetable.
        if (timetable == null) {
            showNoTimetablesDialog(activity, manager)
            return
        }
        TimetableOperations.pickTimetable(activity, manager, timetable)
    }

    suspend fun dismissScreenAsync(activity: BaseActivity, manager: FragmentManager) {
        TimetableOperations.dismissScreen(
            activity,
            manager,
            onDismiss = {
                activity.finishActivity()
            }
        )
    }

    fun showCreateTimetableDialog(manager: FragmentManager) {
        TimetableSetupBottomSheet().show(manager, TimetableSetupBottomSheet::class.java.simpleName)
    }

    fun saveSelectedTimetable(context: Context, timetable: Timetable) {
        // The core-ktx edit applies the change asynchronously, because commit defaults to false.
        // The id replaces any earlier value under "selected_timetable_id".
        AppPreferences.getPreferences(context).edit {
            putString("selected_timetable_id", timetable.id)
        }
    }

    fun showTimetableSheet(manager: FragmentManager, timetable: Timetable) {
        val fragment = CollaborativeTimetableCreateInvitationBottomSheetFragment()
        // The invitation request for this timetable's id is started before the sheet is shown.
        fragment.launchInvitationRequest(timetable.id)
        fragment.show(manager, CollaborativeTimetableCreateInvitationBottomSheetFragment::class.simpleName)
    }

    fun showToastMessage(context: Context, messageId: Int) {
        Toast.makeText(context, ContextCompat.getString(context, messageId), Toast.LENGTH_SHORT).show()
    }

    fun openTimetableEntity(activity: FragmentActivity, timetable: Timetable) {
        // Uses the same bundle keys as the lesson flow in TimetableFlowCallbacks, which passes
        // type 3 there.
        EntityNavigator.open(
            activity, bundleOf(
                "entity_id" to timetable.id,
                "entity_type" to 8
            )
        )
    }

    suspend fun confirmDeleteOrQuitAsync(context: Context, timetable: Timetable) {
        confirmDeleteOrQuit(context, timetable)
    }

    fun showTimetableOptions(
        activity: FragmentActivity,
        timetable: Timetable,
        onShareClickListener: () -> Unit,
        onDeleteOrQuitConfirmation: () -> Unit,
    ) {
        val collaborativeTimetable = timetable as? CollaborativeTimetable
        val userId = Firebase.auth.uid
        // isOwner is false for local timetables and when no user is signed in. It is computed
        // once, so the callbacks below keep the ownership as it was when the sheet was built.
        val isOwner = userId != null && collaborativeTimetable != null && collaborativeTimetable.isOwner(userId)
        val dialog = TimetableManagerDialogs.buildTimetableManagerDialog(
            activity,
            selectCallback = {
                saveSelectedTimetable(activity, timetable)
            },
            inviteCallback = {
                if (collaborativeTimetable == null) {
                    // Local timetables go to the caller's share handler and owners of shared ones
                    // get the invitation sheet. A member who does not own the timetable gets no
                    // action.
                    onShareClickListener()
                } else if (isOwner) {
                    showTimetableSheet(activity.supportFragmentManager, timetable)
                }
            },
            editCallback = {
                openTimetableEntity(activity, timetable)
            },
            deleteCallback = {
                // For a member of a shared timetable the delete button reads Quit.
                if (collaborativeTimetable != null && !isOwner) {
                    quitTimetable(activity, timetable)
                } else {
                    // Local timetables and owned shared ones go through TimetableOperations'
                    // confirmation, which receives onDeleteOrQuitConfirmation as its callback.
                    confirmTimetableDelete(activity, timetable) {
                        onDeleteOrQuitConfirmation()
                    }
                }
            },
            isShared = collaborativeTimetable != null,
            isAdmin = isOwner
        )
        dialog.show()
    }

    fun showNoTimetablesDialog(context: Context, manager: FragmentManager) {
        val dialog = DialogFactory.buildBottomSheet(
            context,
            R.drawable.ic_timetable,
            R.string.timetable_no_timetables,
            R.string.timetable_no_timetables_description,
            R.string.timetable_create_timetable,
            action = {
                TimetableSetupBottomSheet().show(manager, TimetableSetupBottomSheet::class.java.simpleName)
            },
            neutralButton = R.string.label_cancel
        )
        dialog.show()
    }

    private fun confirmTimetableDelete(
        context: Context,
        timetable: Timetable,
        onDeleteOrQuitConfirmation: () -> Unit,
    ) {
        TimetableOperations.confirmDeleteOrQuit(context, timetable) {
            onDeleteOrQuitConfirmation()
        }
    }

    private suspend fun confirmDeleteOrQuit(context: Context, timetable: Timetable) {
        val collaborativeTimetable = timetable as? CollaborativeTimetable
        // Local timetables skip the progress dialog, and the view model's result is ignored.
        if (collaborativeTimetable == null) {
            lessonsViewModel.validateTimetableAccess(timetable)
            return
        }

        val userId = Firebase.auth.uid
        // A signed-out user counts as a non-owner, so the progress message reads as quitting.
        val isOwner = if (userId != null) collaborativeTimetable.isOwner(userId) else false
        val messageId = if (isOwner) {
            R.string.timetable_settings_dialog_deleting_message
        } else {
            R.string.timetable_settings_dialog_quitting_message
        }
        val progressDialog = DialogFactory.buildProgress(context, messageId)
        progressDialog.show()
        // The finally block dismisses the progress dialog even if the call throws or is cancelled.
        // In that case the exception propagates and no toast is shown.
        val errorMessage = try {
            lessonsViewModel.validateTimetableAccess(timetable)
        } finally {
            progressDialog.dismiss()
        }
        // Any non-null result counts as failure, and only a generic error toast is shown. The
        // returned value itself is never displayed.
        if (errorMessage != null) {
            showToastMessage(context, R.string.message_error)
        }
    }
}
