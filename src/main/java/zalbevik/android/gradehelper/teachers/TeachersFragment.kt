/*
 * Lists the selected planner's teachers and opens the teacher form to add or edit one. The
 * activity-wide planner view model feeds the current planner to this screen's teacher view model,
 * whose list goes to TeacherAdapter. The adapter sorts and shows the list, marking flagged
 * teachers, and its taps, like the button, go through openTeacher.
 */
package zalbevik.android.gradehelper.teachers

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.viewmodel.PlannerViewModel4
import app.viewmodel.RepositoryViewModelFactory
import app.viewmodel.TeacherViewModel2
import app.viewmodel.TeacherViewModelFactory
import util.ext.setPaddingStart
import zalbevik.android.gradehelper.BaseFragment
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.databinding.FragmentTeachersBinding
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.utilities.MyApplication

/**
 * The Teachers category: the selected planner's teachers; a tap edits one and the button adds
 * one, both in CommitActivity (entity type 7).
 */
class TeachersFragment : BaseFragment() {

    /**
     * Shared with the activity, so this screen follows the planner chosen elsewhere in it.
     */
    private val plannerViewModel: PlannerViewModel4 by activityViewModels {
        val app = requireActivity().application as MyApplication
        RepositoryViewModelFactory(
            app, app.plannerRepository, app.eventRepository, app.timetableRepository,
            app.collaborativeRepository, app.lessonRepository, app.holidayRepository
        )
    }

    private val teacherViewModel: TeacherViewModel2 by viewModels {
        val app = requireActivity().application as MyApplication
        TeacherViewModelFactory(app, app.teacherRepository)
    }

    /**
     * A tap passes the teacher's id, so the form edits that teacher.
     */
    private val adapter = TeacherAdapter { openTeacher(it.id) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentTeachersBinding.inflate(inflater, container, false)
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
        binding.recycler.adapter = adapter
        // A null id sends no "entity_id", so the form opens for a new teacher.
        binding.fab.setOnClickListener { openTeacher(null) }
        // On tablets the list is moved clear of the navigation rail by the rail's width.
        if (isTablet()) binding.root.setPaddingStart(resources.getDimensionPixelSize(R.dimen.navigation_rail_width))
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each planner change is passed to the teacher view model, and its list then reaches the
        // adapter through the second observer.
        plannerViewModel.plannerLiveData.observe(viewLifecycleOwner) { teacherViewModel.setPlanner(it) }
        teacherViewModel.teachersLiveData.observe(viewLifecycleOwner) { adapter.submit(it) }
    }

    private fun openTeacher(teacherId: String?) {
        startActivity(Intent(requireContext(), CommitActivity::class.java).apply {
            // 7 picks the teacher form in CommitActivity.
            putExtra(CommitActivity.ENTITY_TYPE, 7)
            teacherId?.let { putExtra(CommitActivity.ENTITY_ID, it) }
        })
    }

    private class TeacherAdapter(private val onClick: (Teacher) -> Unit) : RecyclerView.Adapter<TeacherAdapter.Holder>() {
        private var teachers: List<Teacher> = emptyList()

        fun submit(list: List<Teacher>) {
            // sortedBy compares names case-sensitively with nulls first, so null, "Zoe" and "adam"
            // sort in that order.
            teachers = list.sortedBy { it.name }
            // The whole list is rebound on each submit.
            notifyDataSetChanged()
        }

        class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            /**
             * The root of simple_list_item_1 is a single TextView, which the cast relies on.
             */
            val view = LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
            return Holder(view)
        }

        override fun getItemCount() = teachers.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val teacher = teachers[position]
            val name = teacher.name.orEmpty()
            // A flagged teacher's name is put into the teachers_flagged text; a null name shows as
            // empty.
            holder.text.text = if (teacher.isFlagged) holder.text.context.getString(R.string.teachers_flagged, name) else name
            // The listener is set anew on each bind, so a reused row opens the teacher it now
            // shows.
            holder.text.setOnClickListener { onClick(teacher) }
        }
    }
}
