package zalbevik.android.gradehelper.presentation.timetable.fragment

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.elevation.SurfaceColors

import zalbevik.android.gradehelper.BaseFragment
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.presentation.timetable.dialog.LessonBottomSheetDialogFragment
import zalbevik.android.gradehelper.presentation.timetable.layout.TimetableLayout
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication

import app.timetable.LessonWithOccurrenceIdAndDate
import app.timetable.TimetableUtils
import app.viewmodel.RepositoryViewModelFactory
import app.viewmodel.LessonWithSpanAndLength
import app.viewmodel.TimetableViewModel2 as TimetableViewModel
import app.viewmodel.TimetableViewModelFactory3 as TimetableViewModelFactory
import app.viewmodel.LessonsViewModel
import app.viewmodel.SubjectViewModelFactory2
import app.viewmodel.PlannerViewModel4 as PlannerViewModel

import java.time.DayOfWeek
import java.time.LocalDate

import app.repository.HolidayRepository
import app.repository.LessonOccurrenceRepo
import app.repository.LessonRepository
import app.repository.TimetableRepository
import zalbevik.android.gradehelper.realm.Holiday

import settings.AppSettings

import xi.TimetableFragmentBinding

import app.livedata.ThemeAttributes

import util.ext.isDarkMode as isDarkTheme
import util.ext.setPaddingBottom
import util.ext.setPaddingLeft
import util.ext.setPaddingRight

import aj.TodayCircleDrawable

class TimetableFragment : BaseFragment() {

    /**
     * Set on the first ACTION_DOWN and cleared in onResume. While true, this page stops following
     * the scroll position shared through lessonViewModel.
     */
    private var isUserTouching = false
    private var _binding: TimetableFragmentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws, so
     * posted or late callbacks must use _binding instead.
     */
    private val binding: TimetableFragmentBinding get() = _binding!!

    /**
     * Set in onCreate only when the start_date argument parses as an ISO date; setupLayout reads
     * it, so the fragment relies on being built through newInstance.
     */
    private lateinit var startDate: LocalDate
    /**
     * Activity-scoped, so every timetable page shares the same selected timetable and lessons.
     */
    private val sharedViewModel: PlannerViewModel
            by activityViewModels { createSharedFactory() }

    private val lessonViewModel: LessonsViewModel
            by activityViewModels { createLessonFactory() }

    /**
     * Fragment-scoped, so each page keeps its own start date, day count and layout data.
     */
    private val timetableViewModel: TimetableViewModel
            by viewModels { createTimetableFactory() }

    private fun isDarkMode(): Boolean {
        // The mask keeps only the night bits of uiMode before they are compared.
        val nightMode = getResources().getConfiguration().uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightMode == Configuration.UI_MODE_NIGHT_YES
    }

    private fun createSharedFactory(): ViewModelProvider.Factory {
        // Runs lazily on first access of the view model and assumes the application is a
        // MyApplication.
        val application = requireActivity().application
        val plannerRepository =
            (activity?.application as MyApplication).plannerRepository
        val eventRepository =
            (activity?.application as MyApplication).eventRepository
        val timetableRepository: TimetableRepository =
            (activity?.application as MyApplication).timetableRepository
        val collaborativeRepository =
            (activity?.application as MyApplication).collaborativeRepository
        val lessonRepository: LessonRepository =
            (activity?.application as MyApplication).lessonRepository
        val holidayRepository: HolidayRepository =
            (activity?.application as MyApplication).holidayRepository
        return RepositoryViewModelFactory(
            application,
            plannerRepository,
            eventRepository,
            timetableRepository,
            collaborativeRepository,
            lessonRepository,
            holidayRepository
        )
    }

    private fun createLessonFactory(): ViewModelProvider.Factory {
        val application = requireActivity().application
        val subjectRepository =
            (activity?.application as MyApplication).subjectRepository
        val timetableRepository: TimetableRepository =
            (activity?.application as MyApplication).timetableRepository
        val collaborativeRepository =
            (activity?.application as MyApplication).collaborativeRepository
        val lessonRepository: LessonRepository =
            (activity?.application as MyApplication).lessonRepository
        val lessonOccurrenceRepo: LessonOccurrenceRepo = (activity?.application as MyApplication).lessonOccurrenceRepository
        val holidayRepository: HolidayRepository =
            (activity?.application as MyApplication).holidayRepository
        return SubjectViewModelFactory2(
            application,
            subjectRepository,
            timetableRepository,
            collaborativeRepository,
            lessonRepository,
            lessonOccurrenceRepo,
            holidayRepository
        )
    }

    private fun createTimetableFactory(): ViewModelProvider.Factory {
        return TimetableViewModelFactory(
            requireActivity().application,
        )
    }

    private fun setupLayout() {
        binding.timetableLayout.apply {
            // Insertion of lessons is allowed when the argument is absent.
            val allowInsert = arguments?.getBoolean("allow_insert_of_lessons", true) ?: true
            setAllowInsertOfLessons(allowInsert)
            setLessonClickListener { lesson ->
                openLessonDetails(lesson)
            }
            setParentShouldStopScrollingListener { stop ->
                onParentScrollStop(stop)
            }
            setAddClickListener { date, startMinutes, endMinutes, startPeriod, endPeriod ->
                openCreateLesson(date, startMinutes, endMinutes, startPeriod, endPeriod)
            }
        }
        binding.scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { view, _, scrollY, _, _ -> onScrollChanged(view, scrollY) })

        val prefs = AppSettings.getPreferences(requireContext())
        val saturdayEnabled = prefs.getBoolean("saturdayEnabled", true)
        val sundayEnabled = prefs.getBoolean("sundayEnabled", true)
        val numDays = timetableViewModel.getNumDays()
        // Example: numDays 7 from a Monday gives Monday to Sunday; with sundayEnabled false, six
        // dates remain.
        val rawDays = (0 until numDays).map { startDate.plusDays(it.toLong()) }
        val dates = rawDays.filter { date ->
            when (date.dayOfWeek) {
                DayOfWeek.SATURDAY -> saturdayEnabled
                DayOfWeek.SUNDAY -> sundayEnabled
                else -> true
            }
        }
        // Empty lessons per date draw the grid straight away; getLayoutData later replaces this
        // with real lessons and shift headers.
        binding.timetableLayout.setData(
            dates.associateWith { listOf<LessonWithSpanAndLength>() },
            emptyList()
        )
        bindDayHeaders(dates, emptyList())
    }

    private fun onParentScrollStop(shouldStop: Boolean) {
        // When the layout asks the parent to stop scrolling, the scroll view stops intercepting and
        // the pager receives enabled = false.
        val enabled = !shouldStop
        binding.scrollView.setShouldStopInterceptingTouchEvent(shouldStop)
        activity?.supportFragmentManager?.setFragmentResult(
            "view_pager_scroll_enabled", bundleOf(
                "is_enabled" to enabled
            )
        )
    }

    /**
     * Null arguments leave their key out of the bundle, so the receiver has to treat a missing key
     * as "not chosen".
     */
    private fun openCreateLesson(dateId: LocalDate?, startInMinutes: Long?, endInMinutes: Long?, startInPeriods: Int?, endInPeriods: Int?) {
        val args = Bundle().apply {
            putInt("entity_type", 3)
            dateId?.let { putString("selected_date_id", it.toString()) }
            startInMinutes?.let { putLong("start_time_in_minutes", it) }
            endInMinutes?.let { putLong("end_time_in_minutes", it) }
            startInPeriods?.let { putInt("start_time_in_periods", it) }
            endInPeriods?.let { putInt("end_time_in_periods", it) }
        }
        activity?.supportFragmentManager?.setFragmentResult("create_lesson", args)
    }

    private fun openLessonDetails(full: LessonWithOccurrenceIdAndDate) {
        val bottomSheetDialogFragment = LessonBottomSheetDialogFragment()
        bottomSheetDialogFragment.setLesson(full)
        bottomSheetDialogFragment.show(
            childFragmentManager,
            LessonBottomSheetDialogFragment::class.java.simpleName
        )
    }

    private fun onScrollChanged(v: NestedScrollView, scrollY: Int) {
        // This publishes the position to every page that shares the activity-scoped
        // lessonViewModel.
        lessonViewModel.collaborationState.postValue(scrollY)
    }

    companion object {
        /**
         * Only Monday to Friday count as weekdays; Saturday and Sunday headers use the secondary
         * text color.
         */
        private val WEEK_DAYS = arrayOf(
            DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY, DayOfWeek.FRIDAY
        )
        /**
         * Indexed by DayOfWeek.value - 1, so Monday (1) maps to 0 and Sunday (7) maps to 6. The
         * order must follow that numbering.
         */
        private val DAY_LABEL_IDS = listOf(
            R.string.label_mon_short, R.string.label_tue_short,
            R.string.label_wed_short, R.string.label_thu_short,
            R.string.label_fri_short, R.string.label_sat_short,
            R.string.label_sun_short
        )
        fun newInstance(startDate: LocalDate, numDays: Int, allowInsertOfLessons: Boolean): TimetableFragment {
            val fragment = TimetableFragment()
            val args = bundleOf(
                "start_date" to startDate.toString(),
                "num_days" to numDays,
                "allow_insert_of_lessons" to allowInsertOfLessons
            )
            fragment.arguments = args
            return fragment
        }
    }

    private fun forEachDayColumn(
        block: (index: Int, dayOfWeekView: TextView, dayOfMonthView: TextView) -> Unit
    ) {
        // There are exactly seven header columns, so dates past the seventh never get a header.
        val pairs = listOf(
            Pair(binding.textDayOfWeek1, binding.textDayOfMonth1),
            Pair(binding.textDayOfWeek2, binding.textDayOfMonth2),
            Pair(binding.textDayOfWeek3, binding.textDayOfMonth3),
            Pair(binding.textDayOfWeek4, binding.textDayOfMonth4),
            Pair(binding.textDayOfWeek5, binding.textDayOfMonth5),
            Pair(binding.textDayOfWeek6, binding.textDayOfMonth6),
            Pair(binding.textDayOfWeek7, binding.textDayOfMonth7)
        )
        pairs.forEachIndexed { i, (dayOfWeek, dayOfMonth) -> block(i, dayOfWeek, dayOfMonth) }
    }

    private fun bindDayHeaders(dates: List<LocalDate>, shiftHeaders: List<Holiday>) {
        forEachDayColumn { i, dayOfWeek, dayOfMonth ->
            bindDayHeader(dates, shiftHeaders, i, dayOfWeek, dayOfMonth)
        }
    }

    private fun bindDayHeader(dates: List<LocalDate>, shiftHeaders: List<Holiday>, i: Int, dayOfWeek: TextView, dayOfMonth: TextView) {
        // Columns beyond the number of dates are hidden, for example when weekend days are
        // filtered out.
        if (i >= dates.size) {
            dayOfWeek.visibility = View.GONE
            dayOfMonth.visibility = View.GONE
            return
        }

        val date = dates[i]
        val timetable = timetableViewModel.timetable.value
        // A shift index is looked up only for SHIFT timetables; -1 means the header has no shift
        // suffix.
        val shiftIndex = if (timetable?.type == Timetable.Type.SHIFT) {
            TimetableUtils.getShiftIndex(date, timetable, shiftHeaders)
        } else -1

        dayOfWeek.visibility = View.VISIBLE
        val baseName = getString(DAY_LABEL_IDS[date.dayOfWeek.value - 1])
        val headerName = if (shiftIndex >= 0) {
            val shiftLabel = TimetableUtils.formatRotationLabel(shiftIndex, requireContext())
            String.format("%s - %s", baseName, shiftLabel)
        } else {
            baseName
        }
        dayOfWeek.text = headerName
        dayOfWeek.setTextColor(
            ThemeAttributes.resolveColor(
                requireContext(),
                if (date.dayOfWeek in WEEK_DAYS) R.attr.colorTextPrimary else R.attr.colorTextSecondary
            )
        )

        dayOfMonth.visibility = View.VISIBLE
        dayOfMonth.text = date.dayOfMonth.toString()
        // LocalDate.now() uses the device's default time zone and is evaluated again on each bind.
        val isToday = date.isEqual(LocalDate.now())
        if (isToday) {
            val colorPrimary = ThemeAttributes.resolveColor(dayOfMonth.context, R.attr.colorPrimary)
            dayOfMonth.background = TodayCircleDrawable(colorPrimary)
        } else {
            // Views are rebound on every data update, so the today circle has to be cleared on
            // other dates.
            dayOfMonth.setBackgroundColor(Color.TRANSPARENT)
        }
        dayOfMonth.setTextColor(
            when {
                // Today's number sits on the primary-colored circle, so it takes the opposite theme's text color
                isToday -> ContextCompat.getColor(
                    dayOfMonth.context,
                    if (isDarkMode()) R.color.textPrimary else R.color.textPrimaryNight
                )
                date.dayOfWeek in WEEK_DAYS -> ThemeAttributes.resolveColor(dayOfMonth.context, R.attr.colorTextPrimary)
                else -> ThemeAttributes.resolveColor(requireContext(), R.attr.colorTextSecondary)
            }
        )
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A parse failure is swallowed here, which leaves startDate uninitialised and the view
        // model without a start date.
        arguments?.getString("start_date")?.let {
            try {
                startDate = LocalDate.parse(it)
                timetableViewModel.setStartDate(startDate)
            } catch (_: Exception) {
            }
        }
        // Bundle.getInt returns 0 for a missing key and never null, so this block always runs and
        // sets 0 days when num_days is absent.
        arguments?.getInt("num_days")?.let { numDays ->
            timetableViewModel.setPeriodsPerDayInput(numDays)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = TimetableFragmentBinding.inflate(inflater, container, false)
        val rootView = binding.root
        if (hasSurfaceBackground()) {
            binding.scrollView.apply {
                // Dark themes use surface level 1 and light themes surface level 0.
                val col = if (rootView.context.isDarkTheme()) SurfaceColors.SURFACE_1.getColor(rootView.context) else SurfaceColors.SURFACE_0.getColor(rootView.context)
                setBackgroundColor(col)
            }
        }

        // A new page starts at the shared scroll position, which keeps it aligned with pages that
        // are already scrolled.
        val pos = lessonViewModel.collaborationState.value ?: 0
        binding.scrollView.setStartPosition(pos)
        binding.scrollView.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                isUserTouching = true
            }
            // Returning false leaves the scrolling itself to the scroll view; the listener only
            // records the touch.
            false
        }

        binding.scrollView.apply {
            // The original paddings are captured once, so repeated inset dispatches add the insets
            // to the base value instead of stacking them.
            val originalPaddingBottom = paddingBottom
            val originalPaddingLeft = paddingLeft
            val originalPaddingRight = paddingRight
            ViewCompat.setOnApplyWindowInsetsListener(binding.scrollView) { scrollView, insets ->
                val bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
                val cutoutLeft = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).left
                val cutoutRight = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).right
                scrollView.setPaddingBottom(originalPaddingBottom + bottomInset)
                scrollView.setPaddingLeft(originalPaddingLeft + cutoutLeft)
                scrollView.setPaddingRight(originalPaddingRight + cutoutRight)
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
        }
        setupLayout()

        observeData()

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is dropped so the fragment does not hold views beyond the view lifecycle.
        _binding = null
    }

    private fun observeData() {
        sharedViewModel.getSelectedTimetable().observe(viewLifecycleOwner) { timetable ->
            if (timetable != null) {
                timetableViewModel.setTimetable(timetable)
            }
        }
        lessonViewModel.lessonsWithOccurrences.observe(viewLifecycleOwner) { lessons ->
            timetableViewModel.setLessons(lessons ?: emptyList())
        }
        lessonViewModel.holidays.observe(viewLifecycleOwner) { holidays ->
            timetableViewModel.setHolidays(holidays!!)
        }
        lessonViewModel.collaborationState.observe(viewLifecycleOwner) { position ->
            // Follow the shared scroll position only until the user touches this page
            if (!isUserTouching && position != null) {
                // Posting defers the scroll until after layout. _binding is checked again because
                // the view may be destroyed before the runnable runs.
                _binding?.scrollView?.post {
                    _binding?.scrollView?.scrollTo(0, position)
                }
            }
        }
        timetableViewModel.timetable.observe(viewLifecycleOwner) { timetable ->
            binding.timetableLayout.setTimetable(timetable!!)
        }
        timetableViewModel.timetableData.observe(viewLifecycleOwner) { data ->
            val lessonsByDate = data?.first
            val shiftHeaders = data?.second
            // Header columns come from the keys of lessonsByDate, so the map's key order sets the
            // column order.
            if (lessonsByDate != null && shiftHeaders != null) {
                binding.timetableLayout.setData(lessonsByDate, shiftHeaders)
                bindDayHeaders(lessonsByDate.keys.toList(), shiftHeaders)
            }
        }
        timetableViewModel.currentMinute.observe(viewLifecycleOwner) {
            // The current time only triggers a redraw; the layout reads the time itself while
            // drawing.
            binding.timetableLayout.invalidate()
        }
        timetableViewModel.showLocation.observe(viewLifecycleOwner) { drawLocation ->
            binding.timetableLayout.setDrawLocation(drawLocation!!)
        }
    }

    override fun onResume() {
        super.onResume()
        // Clearing this lets a page coming back to the front follow the shared scroll position
        // again.
        isUserTouching = false

        binding.timetableLayout.refresh()
    }
}
