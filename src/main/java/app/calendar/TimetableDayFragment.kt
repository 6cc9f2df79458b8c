/*
 * Shows the lessons of one day in a vertical list, with an empty-state panel in place of the list
 * when it has no items. The day goes in through newInstance as a string argument, and onCreate
 * parses it into a view model that belongs to this fragment alone. Two activity-scoped view models
 * supply the selected timetable, the lessons and the holidays, and each value is forwarded into
 * that fragment-scoped model, whose result LiveData fills the adapter. The adapter's item-count
 * callback toggles the empty state, and its click callback opens a bottom sheet for the tapped
 * lesson.
 */
package app.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import zalbevik.android.gradehelper.BaseFragment
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.presentation.timetable.dialog.LessonBottomSheetDialogFragment
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import app.adapters.LessonsAdapter
import app.databinding.FragmentTimetableDayBinding
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.elevation.SurfaceColors
import app.timetable.LessonWithOccurrenceIdAndDate
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import app.viewmodel.PlannerViewModel4 as GradesViewModel
import app.viewmodel.LessonsViewModel
import app.viewmodel.RepositoryViewModelFactory
import app.viewmodel.SubjectViewModelFactory2
import app.viewmodel.TimetableLessonsViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import util.ext.isDarkMode
import util.ext.setPaddingBottom
import util.ext.setPaddingLeft
import util.ext.setPaddingRight

class TimetableDayFragment : BaseFragment() {

    private var _binding: FragmentTimetableDayBinding? = null
    /**
     * Throws if read before onCreateView assigns _binding, so every binding access must come after
     * inflation.
     */
    private val binding get() = _binding!!

    private lateinit var adapter: LessonsAdapter
    private lateinit var dayFormatter: DateTimeFormatter

    // Shared with the host activity
    private val timetableViewModel by activityViewModels<GradesViewModel>(
        factoryProducer = { createTimetableViewModelFactory() },
    )

    // Shared with the host activity
    private val dayLessonsHostViewModel by activityViewModels<LessonsViewModel>(
        factoryProducer = { createDayLessonsHostFactory() },
    )

    /**
     * Scoped to this fragment, so each day page keeps its own date, timetable, lessons and
     * holidays, while the two models above are shared across the activity.
     */
    private val dayLessonsViewModel by viewModels<TimetableLessonsViewModel>(
        factoryProducer = { createDayLessonsViewModelFactory() },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once per fragment instance, so a recreated view reuses the same adapter.
        adapter = LessonsAdapter(requireContext())
        dayFormatter = DateTimeFormatter.ofPattern(
            "EEEE",
            MyApplication.getLocale(requireContext()),
        )
        // The value is the LocalDate.toString form (yyyy-MM-dd) written by newInstance; a missing
        // argument, or one that LocalDate.parse rejects, skips setDate entirely.
        arguments?.getString("day")?.let { value ->
            try {
                dayLessonsViewModel.setDate(LocalDate.parse(value))
            } catch (_: Exception) {
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        _binding = FragmentTimetableDayBinding.inflate(inflater, container, false)
        val view = binding.root

        // An elevated surface in dark mode takes the SURFACE_1 tint; every other case uses
        // SURFACE_0.
        if (isSurfaceElevated()) {
            val isDarkMode = view.context.isDarkMode()
            if (isDarkMode) {
                binding.recycler.setBackgroundColor(SurfaceColors.SURFACE_1.getColor(view.context))
            } else {
                binding.recycler.setBackgroundColor(SurfaceColors.SURFACE_0.getColor(view.context))
            }
        } else {
            binding.recycler.setBackgroundColor(SurfaceColors.SURFACE_0.getColor(view.context))
        }

        // Stays hidden until the adapter reports its item count through updateEmptyState.
        binding.emptyState.root.visibility = View.GONE
        binding.emptyState.title.setText(R.string.timetable_no_classes)
        binding.emptyState.subtitle.setText(R.string.timetable_day_empty_subtitle)
        // The load is tied to the icon view, and the drawable fades in when it is shown.
        Glide.with(binding.emptyState.icon)
            .load(R.drawable.ic_set_error_state_18)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(binding.emptyState.icon)

        // The adapter is attached and its click and count callbacks are wired before any observer
        // feeds it items.
        setupRecycler()
        observeData()
        return view
    }

    private fun observeData() {
        // All four observers use viewLifecycleOwner, so they stop with the view and are registered
        // again on the next onCreateView.
        timetableViewModel.selectedTimetable.observe(viewLifecycleOwner, ::saveTimetable)
        dayLessonsHostViewModel.lessonsWithOccurrences.observe(viewLifecycleOwner, ::setLessons)
        dayLessonsHostViewModel.holidays.observe(viewLifecycleOwner, ::updateDayLessons)
        dayLessonsViewModel.result.observe(viewLifecycleOwner, ::setAdapterItems)
    }

    private fun saveTimetable(timetable: Timetable?) {
        // A null timetable is ignored, so the last non-null one stays set in dayLessonsViewModel.
        if (timetable != null) {
            dayLessonsViewModel.setTimetable(timetable)
        }
    }

    private fun setLessons(lessons: List<Lesson>?) {
        // A null list becomes empty, so the day model always receives a list.
        dayLessonsViewModel.setLessons(lessons ?: emptyList())
    }

    private fun setAdapterItems(resultList: List<LessonWithOccurrenceIdAndDate>?) {
        adapter.setItems(resultList ?: ArrayList())
    }

    private fun updateDayLessons(holidays: List<Holiday>) {
        dayLessonsViewModel.setHolidays(holidays)
    }

    // Adds the window insets to the list's own padding
    private fun applyWindowInsets(
        paddingBottom: Int,
        paddingStart: Int,
        paddingEnd: Int,
        v: View,
        windowInsets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        // The bottom padding follows the keyboard (IME) inset, while the sides follow the system
        // bars.
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
        val base = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        // For example, with a base bottom padding of 16 and an IME inset of 300, the padding
        // becomes 316, and it drops back to 16 when the keyboard closes.
        v.setPaddingBottom(paddingBottom + insets.bottom)
        v.setPaddingLeft(paddingStart + base.left)
        v.setPaddingRight(paddingEnd + base.right)
        // The insets are returned without being consumed, so they still reach the other views.
        return windowInsets
    }

    private fun setupRecycler() {
        binding.emptyState.root.visibility = View.GONE

        binding.recycler.adapter = adapter
        binding.recycler.layoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.VERTICAL,
            false,
        )

        adapter.setOnItemClick { lesson -> openLessonDialog(lesson) }
        adapter.setOnItemCountChanged { count -> updateEmptyState(count) }

        // The base padding is captured once, so each pass of insets is added to the original
        // values rather than piling up on earlier results.
        val paddingBottom = binding.recycler.paddingBottom
        val paddingStart = binding.recycler.paddingLeft
        val paddingEnd = binding.recycler.paddingRight
        ViewCompat.setOnApplyWindowInsetsListener(binding.recycler) { v, windowInsets ->
            applyWindowInsets(paddingBottom, paddingStart, paddingEnd, v, windowInsets)
        }
    }

    private fun updateEmptyState(count: Int) {
        // A count of 0 shows the empty state; any positive count hides it.
        binding.emptyState.root.visibility = if (count > 0) View.GONE else View.VISIBLE
    }

    private fun openLessonDialog(lesson: LessonWithOccurrenceIdAndDate) {
        val dialog = LessonBottomSheetDialogFragment().apply { setLesson(lesson) }
        // The simple class name serves as the fragment tag.
        dialog.show(parentFragmentManager, LessonBottomSheetDialogFragment::class.simpleName)
    }

    /**
     * Runs lazily on the first access to timetableViewModel, and each cast throws if the
     * application is not a MyApplication.
     */
    private fun createTimetableViewModelFactory() = RepositoryViewModelFactory(
        requireActivity().application,
        (activity?.application as MyApplication).plannerRepository,
        (activity?.application as MyApplication).eventRepository,
        (activity?.application as MyApplication).timetableRepository,
        (activity?.application as MyApplication).collaborativeRepository,
        (activity?.application as MyApplication).lessonRepository,
        (activity?.application as MyApplication).holidayRepository,
    )

    /**
     * The plain application factory is enough for TimetableLessonsViewModel, which takes no
     * repositories here.
     */
    private fun createDayLessonsViewModelFactory() = AndroidViewModelFactory(
        requireActivity().application,
    )

    private fun createDayLessonsHostFactory() = SubjectViewModelFactory2(
        requireActivity().application,
        (activity?.application as MyApplication).subjectRepository,
        (activity?.application as MyApplication).timetableRepository,
        (activity?.application as MyApplication).collaborativeRepository,
        (activity?.application as MyApplication).lessonRepository,
        (activity?.application as MyApplication).lessonOccurrenceRepository,
        (activity?.application as MyApplication).holidayRepository,
    )

    companion object {
        // The date is stored as its string form and read back under the same "day" key in
        // onCreate.
        fun newInstance(day: LocalDate): TimetableDayFragment {
            return TimetableDayFragment().apply {
                arguments = bundleOf("day" to day.toString())
            }
        }
    }
}
