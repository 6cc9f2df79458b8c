/*
 * Gates the start of lesson editing on the timetable currently selected in PlannerViewModel4. A
 * local timetable always passes. A CollaborativeTimetable passes when the product status query
 * reports premium access or when the signed-in user owns it. A timetable that fails the gate gets
 * the premium prompt, whose action finishes the activity. With no selected timetable, the bundle
 * path shows the create prompt while the id path does nothing. Both paths then open
 * EntityNavigator with entity type 3.
 */
package app.timetable2

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.viewmodel.PlannerViewModel4
import app.viewmodel.ProductStatusViewModel

import com.google.firebase.Firebase
import com.google.firebase.auth.auth

import zalbevik.android.gradehelper.BaseActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Timetable

import app.collaborative.TimetableSetupBottomSheet

import nj.EntityNavigator

import vj.DialogFactory

/**
 * How the timetable screens start a lesson: only with a selected timetable that the user may
 * change (local, owned, or premium), else the matching prompt; then the lesson editor (type 3).
 */
interface TimetableFlowCallbacks {
    val plannerViewModel: PlannerViewModel4
    val productStatusViewModel: ProductStatusViewModel

    suspend fun canManageTimetableAsync(timetable: Timetable): Boolean {
        return canManageTimetable(timetable)
    }

    fun showPremiumRequiredDialog(activity: FragmentActivity) {
        val dialog = DialogFactory.buildBottomSheet(
            activity,
            R.drawable.ic_timetable,
            R.string.collaborative_timetable_insert_cap_premium_required_title,
            R.string.collaborative_timetable_dialog_lesson_insert_premium_required_message,
            R.string.collaborative_timetable_insert_cap_premium_required_action,
            action = { dismissPremiumDialog(activity, it) },
            neutralButton = R.string.label_cancel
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
            action = { showCreateTimetableFromDialog(manager, it) },
            neutralButton = R.string.label_cancel
        )
        dialog.show()
    }

    suspend fun openTimetableAsync(
        activity: FragmentActivity,
        manager: FragmentManager,
        bundle: Bundle,
    ) {
        openTimetableFlow(activity, manager, bundle)
    }

    suspend fun openTimetableByIdAsync(activity: FragmentActivity, id: String) {
        openTimetableByIdFlow(activity, id)
    }

    private suspend fun canManageTimetable(timetable: Timetable): Boolean {
        val collaborativeTimetable = timetable as? CollaborativeTimetable
        if (collaborativeTimetable == null) {
            return true
        }
        // The premium query runs before the ownership check, so it is made even for owners. For
        // example, a shared timetable that the user does not own, with the query returning false,
        // gives false, and the caller shows the premium prompt.
        val hasPremiumAccess = productStatusViewModel.queryCustomerInfo()
        val userId = Firebase.auth.uid
        // A signed-out user is never counted as creator, so for shared timetables only premium
        // access lets them through.
        val isCreator = if (userId != null) collaborativeTimetable.isOwner(userId) else false
        return hasPremiumAccess || isCreator
    }

    private fun dismissPremiumDialog(activity: FragmentActivity, it: Dialog) {
        (activity as? BaseActivity)?.finishActivity()
    }

    private fun showCreateTimetableFromDialog(manager: FragmentManager, it: Dialog) {
        val fragment = TimetableSetupBottomSheet()
        fragment.show(manager, TimetableSetupBottomSheet::class.java.simpleName)
    }

    private suspend fun openTimetableFlow(
        activity: FragmentActivity,
        manager: FragmentManager,
        bundle: Bundle,
    ) {
        // Access is checked against the selected timetable, whatever the caller's bundle refers
        // to.
        val timetable = plannerViewModel.fetchSelectedTimetable()
        if (timetable == null) {
            showNoTimetablesDialog(activity, manager)
            return
        }
        if (!canManageTimetable(timetable)) {
            showPremiumRequiredDialog(activity)
            return
        }
        // Writes into the caller's own Bundle object and overwrites any entity_type it already
        // held.
        bundle.putInt("entity_type", 3)
        EntityNavigator.open(activity, bundle)
    }

    private suspend fun openTimetableByIdFlow(activity: FragmentActivity, id: String) {
        // The access check uses the selected timetable, not the entity identified by id.
        val timetable = plannerViewModel.fetchSelectedTimetable()
        if (timetable == null) {
            // Unlike openTimetableFlow, a missing selection returns silently, with no prompt.
            return
        }
        if (!canManageTimetable(timetable)) {
            showPremiumRequiredDialog(activity)
            return
        }
        val entityBundle = bundleOf(
            "entity_type" to 3,
            "entity_id" to id
        )
        EntityNavigator.open(activity, entityBundle)
    }
}
