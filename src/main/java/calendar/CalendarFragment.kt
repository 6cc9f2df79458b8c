/*
 * Shows a month calendar above a list of the events and lessons for the chosen day, and routes
 * actions on those events. The calendar view calls back into onDateSelected and onMonthChanged,
 * which push the date and month into the fragment-scoped CalendarViewModel. observeViewModel
 * forwards the planner, timetable and lessons from the two activity-scoped view models into that
 * same model. Its events, calendarData and currentMonth outputs then drive the calendar
 * indicators, the list adapter and the action bar title. Tapping an event's menu opens an action
 * sheet, and handleEventAction turns the chosen action into view-model calls, dialogs, sharing or
 * the editor. onCreate must run before onCreateView, because the adapter, locale and month format
 * it builds are used by the view setup and observers.
 */
package calendar

import adapters.CalendarListAdapter
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.planner.viewmodel.MetadataBottomSheetDialogFragment as AttachmentsDialogFragment
import calendarview.OnDateChangedListener
import calendarview.OnMonthChangedListener
import com.google.android.material.elevation.SurfaceColors
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.presentation.timetable.dialog.LessonBottomSheetDialogFragment
import zalbevik.android.gradehelper.realm.Event as BaseEvent
import zalbevik.android.gradehelper.realm.Reminder as Event
import zalbevik.android.gradehelper.realm.Exam
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.FragmentCalendarBinding
import app.dialog.ConfirmationDialog as DialogFactory
import indicators.ItemsMap
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import zalbevik.android.gradehelper.realm.Lesson
import app.timetable.LessonWithOccurrenceIdAndDate
import navigation.EditorNavigation
import share.ShareHelper
import sheets.EventActionsBottomSheet
import util.ext.applyNavigationBarStyle
import util.ext.isDarkMode
import util.ext.ViewUtils
import app.viewmodel.EventsAndLessons as CalendarListData
import app.viewmodel.CalendarViewModel
import app.viewmodel.CalendarViewModelFactory
import app.viewmodel.PlannerViewModel4 as MainViewModel
import app.viewmodel.RepositoryViewModelFactory as MainViewModelFactory
import app.viewmodel.LessonsViewModel as TimetableViewModel
import app.viewmodel.SubjectViewModelFactory2 as TimetableViewModelFactory
import theme.WindowSizeClass as WindowSize
import theme.calculateWindowSizeClasses
import java.util.Locale

/**
 * Implements both calendar listener interfaces so the fragment itself can be registered on the
 * calendar view in onCreateView.
 */
class CalendarFragment : Fragment(), OnDateChangedListener, OnMonthChangedListener {
    // Handler for event actions such as edit, delete, etc.
    private val eventActionHandler: (BaseEvent, EventActionsBottomSheet.Action) -> Unit = { event, action ->
        handleEventAction(event, action)
    }

    // ViewModels
    private val mainViewModel: MainViewModel by activityViewModels { createMainViewModelFactory() }
    /**
     * Activity-scoped, so this instance is shared with other fragments of the same activity. Its
     * factory is only invoked on first access, and it calls requireActivity, so first access must
     * happen while the fragment is attached.
     */
    private val timetableViewModel: TimetableViewModel by activityViewModels { createTimetableViewModelFactory() }
    /**
     * Fragment-scoped, unlike the two above: it is created for this fragment and discarded with
     * it, so date, month and list state do not leak to other screens.
     */
    private val lessonsViewModel: CalendarViewModel by viewModels { createCalendarViewModelFactory() }

    // Properties
    private lateinit var binding: FragmentCalendarBinding
    /**
     * Built once in onCreate, so it outlives view recreation; reading it (or locale or
     * monthDateFormat) before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var listAdapter: CalendarListAdapter
    private lateinit var locale: Locale
    private lateinit var monthDateFormat: DateTimeFormatter

    /**
     * Both colors stay 0 until onCreateView assigns them; onResume reads primaryBackgroundColor
     * for the navigation bar.
     */
    private var primaryBackgroundColor = 0
    private var secondaryBackgroundColor = 0

    /**
     * @suppress
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this the framework never calls onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true)

        locale = MyApplication.getLocale(requireContext())
        // Produces the full month name and four-digit year in the app locale; updateMonthTitle
        // re-cases the result.
        monthDateFormat = DateTimeFormatter.ofPattern("MMMM yyyy", locale)

        // Row clicks open the editor, lesson clicks open the lesson sheet, and the row menu opens
        // the action sheet.
        listAdapter = CalendarListAdapter(requireContext()).apply {
            setOnEventClickListener { openEventDetails(it) }
            setOnLessonClickListener { onClickLesson(it) }
            setOnEventMenuClickListener { showEventActions(it) }
        }
    }

    /**
     * @suppress
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.calendar_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * @suppress
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentCalendarBinding.inflate(inflater, container, false)
        val root = binding.root

        // When the fragment has no activity, both classes are null, so isExpanded below is false.
        val (widthSize, heightSize) = activity?.let { calculateWindowSizeClasses(it) } ?: (null to null)
        // Needs both an expanded width and at least a medium height; an expanded width with a
        // compact height still takes the default colors below.
        val isExpanded = widthSize != null && heightSize != null &&
            widthSize >= WindowSize.EXPANDED && heightSize >= WindowSize.MEDIUM

        // Reserves start padding for a visible navigation rail, otherwise for a non-modal drawer.
        // If the context is not MainActivity, both checks fail and no padding is added.
        if ((context as? MainActivity)?.isNavigationRailVisible() == true) {
            val rail = resources.getDimensionPixelSize(R.dimen.navigation_rail_width)
            ViewUtils.setPaddingStart(root, rail)
        } else if ((context as? MainActivity)?.isDrawerModal() == false) {
            val drawer = resources.getDimensionPixelSize(R.dimen.navigation_drawer_expanded_width)
            ViewUtils.setPaddingStart(root, drawer)
        }

        // Expanded and dark: the list gets SURFACE_1 and its surroundings SURFACE_0. Expanded and
        // light: the two are swapped. Otherwise the list is SURFACE_0 and the surroundings
        // SURFACE_1.
        if (isExpanded) {
            secondaryBackgroundColor = if (root.context.isDarkMode()) {
                SurfaceColors.SURFACE_0.getColor(requireContext())
            } else {
                SurfaceColors.SURFACE_1.getColor(requireContext())
            }
            primaryBackgroundColor = if (root.context.isDarkMode()) {
                SurfaceColors.SURFACE_1.getColor(requireContext())
            } else {
                SurfaceColors.SURFACE_0.getColor(requireContext())
            }
        } else {
            primaryBackgroundColor = SurfaceColors.SURFACE_0.getColor(requireContext())
            secondaryBackgroundColor = SurfaceColors.SURFACE_1.getColor(requireContext())
        }

        root.setBackgroundColor(secondaryBackgroundColor)
        binding.calendarView.setBackgroundColor(secondaryBackgroundColor)
        binding.listLayout.setBackgroundColor(primaryBackgroundColor)

        binding.calendarView.setOnDateChangedListener(this)
        binding.calendarView.setOnMonthChangedListener(this)
        // Fires both callbacks once with the current selection, so the view model has a date and a
        // month before the user touches the calendar. The month callback receives the selected
        // date itself.
        onDateSelected(binding.calendarView.dateSelected)
        onMonthChanged(binding.calendarView.dateSelected)

        // Hidden by default. The coroutine below shows it when no planner loads, and
        // updateEmptyState also toggles it on adapter count changes, so whichever runs last
        // decides.
        binding.emptyView.visibility = View.GONE

        // Show the empty view when no planner can be loaded
        lifecycleScope.launch {
            if (mainViewModel.fetchCurrentPlanner() == null) {
                binding.emptyView.visibility = View.VISIBLE
            }
        }

        binding.recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity)
            adapter = listAdapter
            // No item animator, so each setItems call rebinds rows without change animations.
            itemAnimator = null
            listAdapter.setOnItemCountChangedListener { updateEmptyState(it) }
        }

        // Apply window insets
        val paddingTop = binding.root.paddingTop
        val paddingBottom = binding.recyclerView.paddingBottom
        val paddingStart = (binding.calendarView.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
        val paddingEnd = (binding.calendarView.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        val paddingRight = (binding.listLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
        // The arguments are passed in a different order from their local names: paddingRight goes
        // to the paddingEnd parameter, and the calendar's bottom margin goes to
        // paddingEndCalendar.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            applyWindowInsets(paddingTop, paddingBottom, paddingRight, paddingStart, paddingEnd, v, insets)
        }

        // Observers use viewLifecycleOwner, so they are removed with the view and registered again
        // on the next onCreateView.
        observeViewModel()

        return root
    }

    /**
     * @suppress
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_today -> {
                binding.calendarView.selectToday()
                true
            }
            R.id.action_indicators -> {
                // The item toggles its own checked state, and the calendar follows it; the initial
                // state comes from the menu resource.
                item.isChecked = !item.isChecked
                binding.calendarView.setIndicatorsEnabled(item.isChecked)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * @suppress
     */
    override fun onResume() {
        super.onResume()

        (activity)?.apply {
            // Reapplied on every resume, since another screen may have changed the navigation bar
            // style.
            applyNavigationBarStyle(true, primaryBackgroundColor)
        }
    }

    override fun onDateSelected(date: LocalDate) {
        lessonsViewModel.selectDate(date)
    }

    override fun onMonthChanged(time: LocalDate) {
        lessonsViewModel.setMonth(time)
    }

    /**
     * DONE and ARCHIVE run suspend calls and show a toast only when they return false. DELETE asks
     * for confirmation first, and only the dialog's positive button reaches onDeleteEvent.
     */
    private fun handleEventAction(event: BaseEvent, action: EventActionsBottomSheet.Action) {
        when (action) {
            EventActionsBottomSheet.Action.DONE -> {
                lifecycleScope.launch {
                    val ok = lessonsViewModel.markAsDone(event)
                    if (!ok) {
                        Toast.makeText(activity,
                            R.string.message_error, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            EventActionsBottomSheet.Action.EDIT -> openEventDetails(event)
            EventActionsBottomSheet.Action.ARCHIVE -> {
                lifecycleScope.launch {
                    val ok = lessonsViewModel.archive(event)
                    if (!ok) {
                        Toast.makeText(activity,
                            R.string.message_error, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            EventActionsBottomSheet.Action.DELETE -> {
                // The message when has no else branch, so it compiles only while Homework, Exam
                // and Event cover every subtype of the event type. Adding a subtype needs a branch
                // here, in openEventDetails and in updateSubjectColors.
                DialogFactory.create(
                    context = requireContext(),
                    icon = R.drawable.ic_delete_outline,
                    title = R.string.homework_delete_dialog_title,
                    message = when (event) {
                        is Homework -> R.string.homework_delete_dialog_content
                        is Exam -> R.string.test_delete_dialog_content
                        is Event -> R.string.event_delete_dialog_content
                    },
                    positive = R.string.label_delete,
                    onPositive = { onDeleteEvent(event, it) },
                    negative = R.string.label_cancel,
                    cancelable = true
                ).show()
            }
            EventActionsBottomSheet.Action.SHARE -> {
                // ShareHelper takes a list, so the single event is wrapped.
                val message = listOf(event)
                ShareHelper.share(message, requireContext())
            }
            EventActionsBottomSheet.Action.ATTACHMENTS -> {
                AttachmentsDialogFragment().apply {
                    // The attachments dialog finds its event through the id passed under
                    // "event_id"; it is attached to this fragment's child manager.
                    arguments = bundleOf("event_id" to event.id)
                }.show(childFragmentManager, AttachmentsDialogFragment::class.simpleName)
            }
        }
    }

    private fun onDeleteEvent(event: BaseEvent, dialog: Dialog) {
        lifecycleScope.launch {
            // The list is not refreshed here; any change reaches the screen through the observed
            // view-model data.
            lessonsViewModel.delete(event)
        }
    }

    private fun openEventDetails(event: BaseEvent) {
        Bundle().apply {
            putString("entity_id", event.id)
            // The editor type code is chosen from the subtype: 4 for Homework, 5 for Exam, 6 for
            // Event, stored with the id under "entity_id".
            putInt("entity_type", when (event) {
                is Homework -> 4
                is Exam -> 5
                is Event -> 6
            })
        }.let { b ->
            EditorNavigation.open(this, b)
        }
    }

    private fun onClickLesson(lesson: LessonWithOccurrenceIdAndDate) {
        LessonBottomSheetDialogFragment().apply {
            setLesson(lesson)
        }.show(childFragmentManager, LessonBottomSheetDialogFragment::class.simpleName)
    }

    // Opens the sheet listing the actions available for the event
    private fun showEventActions(event: BaseEvent) {
        // Shown on the activity's fragment manager, unlike the lesson and attachments sheets. The
        // chosen action comes back through the eventActionHandler field.
        EventActionsBottomSheet().apply {
            setEvent(event)
            setOnActionSelectedListener(eventActionHandler)
        }.show(requireActivity().supportFragmentManager, EventActionsBottomSheet::class.simpleName)
    }

    private fun observeViewModel() {
        // Planner and selected timetable flow from the main view model, and lessons from the
        // timetable view model, into lessonsViewModel. Its outputs then update indicators, list
        // and title.
        mainViewModel.plannerLiveData.observe(viewLifecycleOwner) { setPlannerFromMain(it) }
        mainViewModel.selectedTimetable.observe(viewLifecycleOwner) { onTimetableChanged(it) }
        timetableViewModel.lessonsWithOccurrences.observe(viewLifecycleOwner) { onLessonsChanged(it) }
        lessonsViewModel.events.observe(viewLifecycleOwner) { updateSubjectColors(it) }
        lessonsViewModel.calendarData.observe(viewLifecycleOwner) { onCalendarDataChanged(it) }
        // Null month values are ignored, leaving the previous title.
        lessonsViewModel.currentMonth.observe(viewLifecycleOwner) { it?.let(::updateMonthTitle) }
    }

    private fun setPlannerFromMain(planner: Planner?) {
        lessonsViewModel.setPlanner(planner)
    }

    private fun onTimetableChanged(timetable: Timetable?) {
        timetableViewModel.setTimetable(timetable)
        lessonsViewModel.setTimetable(timetable)
    }

    private fun onLessonsChanged(lessons: List<Lesson>?) {
        lessonsViewModel.setLessons(lessons)
    }

    /**
     * A fresh map is built on every emission, so dates whose events disappeared lose their
     * indicator, and a null list clears them all. Homework and exams take their subject's color;
     * events without a color are left out.
     */
    private fun updateSubjectColors(events: List<BaseEvent>?) {
        val map = ItemsMap(Bundle())
        if (events != null) {
            events.forEach { e ->
                val color = when (e) {
                    is Homework -> e.subject?.color
                    is Exam -> e.subject?.color
                    is Event -> e.color
                }
                if (color != null) {
                    map.put(e.date, color)
                }
            }
        }
        binding.calendarView.setItemsMap(map)
    }

    /**
     * A null events list leaves the current items untouched. Null lessons are treated as an empty
     * list, and with no selected date the list is built for today.
     */
    private fun onCalendarDataChanged(data: CalendarListData) {
        val e = data.events
        if (e != null) {
            val l = data.lessons ?: emptyList()
            val date = getSelectedDate() ?: LocalDate.now()

            listAdapter.setItems(e, l, date)

            // Posted so the scroll runs after the RecyclerView has laid out the new items.
            binding.recyclerView.post { scrollToTop() }
        }
    }

    private fun scrollToTop() {
        binding.recyclerView.scrollToPosition(0)
    }

    private fun updateMonthTitle(date: LocalDate) {
        val text = monthDateFormat.format(date)
        val a = activity
        (a as? AppCompatActivity)?.supportActionBar?.apply {
            // Upper-cases the first character and lower-cases the rest in the app locale; for
            // example, "janvier" becomes "Janvier", and the year digits are unchanged.
            title = "${text.substring(0, 1).uppercase(locale)}${text.substring(1).lowercase(locale)}"
        }
    }

    private fun updateEmptyState(count: Int) {
        // Any count of zero or less shows the empty view.
        val isEmpty = count <= 0
        binding.emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    private fun applyWindowInsets(
        paddingTop: Int,
        paddingBottom: Int,
        paddingEnd: Int,
        paddingStart: Int,
        paddingEndCalendar: Int,
        v: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // System-bar insets adjust the top padding and the bottom spacing. Display-cutout insets
        // adjust the horizontal margins.
        val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val systemInsetsBottom = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        ViewUtils.setPaddingTop(v, paddingTop + systemInsets.top)
        ViewUtils.setPaddingBottom(binding.recyclerView, paddingBottom + systemInsets.bottom)
        (binding.listLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.apply rightFab@ {
            // Margins are written into the existing layout params, based on the values captured in
            // onCreateView.
            rightMargin = paddingEnd + systemInsetsBottom.right
        }
        (binding.calendarView.layoutParams as? ViewGroup.MarginLayoutParams)?.apply calendar@ {
            leftMargin = paddingStart + systemInsetsBottom.left
            bottomMargin = paddingEndCalendar + systemInsets.bottom
        }
        // Insets are returned unconsumed, so child views still receive them.
        return insets
    }

    fun getSelectedDate(): LocalDate? {
        // Null until the view model has received a date; onCalendarDataChanged then falls back to
        // today.
        return lessonsViewModel.selectedDate
    }

    /**
     * Each factory casts the application to MyApplication, which throws ClassCastException for any
     * other Application type.
     */
    private fun createMainViewModelFactory(): ViewModelProvider.Factory {
        return MainViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).plannerRepository,
            (activity?.application as MyApplication).eventRepository,
            (activity?.application as MyApplication).timetableRepository,
            (activity?.application as MyApplication).collaborativeRepository,
            (activity?.application as MyApplication).lessonRepository,
            (activity?.application as MyApplication).holidayRepository
        )
    }

    private fun createTimetableViewModelFactory(): ViewModelProvider.Factory {
        return TimetableViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).subjectRepository,
            (activity?.application as MyApplication).timetableRepository,
            (activity?.application as MyApplication).collaborativeRepository,
            (activity?.application as MyApplication).lessonRepository,
            (activity?.application as MyApplication).lessonOccurrenceRepository,
            (activity?.application as MyApplication).holidayRepository
        )
    }

    private fun createCalendarViewModelFactory(): ViewModelProvider.Factory {
        return CalendarViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).eventRepository,
            (activity?.application as MyApplication).holidayRepository
        )
    }
}
