package calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.R

/**
 * The form inside the commit sheet: "arg_entity_type" picks it as CommitActivity does, and
 * "arg_entity_extras" (the sheet's arguments: "entity_id" when editing) become its arguments.
 */
class EntityFormFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) return
        val args = requireArguments()
        CommitActivity.formOf(args.getInt("arg_entity_type", -1))?.let { form ->
            form.arguments = args.getBundle("arg_entity_extras")
            childFragmentManager.beginTransaction().replace(R.id.container, form).commitNow()
        }
    }
}
