package navigation

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.commit.dialogs.CommitBottomSheetDialogFragment
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.MainActivity

/**
 * Opens the editor of an entity from the bundle's "entity_type" and "entity_id": CommitActivity,
 * or on a wide main screen (the one with the navigation rail) the commit sheet (at most 480 dp
 * wide) for homework, exams and events (4, 5, 6), whose bar also deletes, archives and shares them.
 */
object EditorNavigation {
    fun open(fragment: Fragment, data: Bundle) {
        val wide = (fragment.activity as? MainActivity)?.isNavigationRailVisible() == true
        if (wide && data.getInt("entity_type", -1) in 4..6) {
            CommitBottomSheetDialogFragment().apply { arguments = data }
                .show(fragment.requireActivity().supportFragmentManager, CommitBottomSheetDialogFragment::class.simpleName)
        } else {
            fragment.startActivity(Intent(fragment.requireContext(), CommitActivity::class.java).putExtras(data))
        }
    }
}
