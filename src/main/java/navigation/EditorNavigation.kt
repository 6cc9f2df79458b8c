package navigation

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import zalbevik.android.gradehelper.CommitActivity

/** Opens the editor of an entity: CommitActivity with the bundle's "entity_type" and "entity_id". */
object EditorNavigation {
    fun open(fragment: Fragment, data: Bundle) {
        fragment.startActivity(Intent(fragment.requireContext(), CommitActivity::class.java).putExtras(data))
    }
}
