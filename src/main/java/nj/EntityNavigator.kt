package nj

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import zalbevik.android.gradehelper.CommitActivity

/** Opens the editor of an entity: CommitActivity with the bundle's "entity_type" and "entity_id" (and any other keys) as extras. */
object EntityNavigator {
    fun open(activity: FragmentActivity, bundle: Bundle) {
        activity.startActivity(Intent(activity, CommitActivity::class.java).putExtras(bundle))
    }
}
