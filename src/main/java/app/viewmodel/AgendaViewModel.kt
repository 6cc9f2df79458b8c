/*
 * Holds the agenda screen's state and turns stored events, timetable data and view options into
 * the lists and maps the screen observes. A chosen planner is switched into the repository's event
 * LiveData for that planner, and those events are combined with the options into a date-grouped
 * map and with the current date into a sorted list. The current date, timetable, lessons and
 * holidays are combined into a map of lessons for each day of a 31-day window. The current date is
 * re-checked by a repeating action started in init, so date-based results recompute when the day
 * changes. Options are loaded from preferences at construction and saved on every update, while
 * the archive, complete and delete actions write through the repository.
 */
package app.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.livedata.LiveDataCombiner
import app.repository.EventRepository
import settings.AppSettings
import app.timetable.LessonWithOccurrenceIdAndDate
import app.timetable.TimetableUtils
import utils.ConsumableEvent
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Reminder
import zalbevik.android.gradehelper.realm.Exam
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Timetable
import util.ext.launchRepeatingAction
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AgendaViewModel(
    application: Application,
    private val eventRepository: EventRepository
) : AndroidViewModel(application) {

    companion object {
        /**
         * Keeps events that are not exams, are not done and fall strictly before the given date
         * (today if null), sorted ascending by date. For example, with the date being the 10th, an
         * event on the 9th passes and one on the 10th does not. The result is null while the
         * events are null.
         */
        private fun filterAndSortTasks(
            tasks: List<Event>?,
            range: LocalDate?,
            options: ViewOptions?
        ): List<Event>? {
            if (tasks == null) return null
            return tasks
                .filter { options?.isShowingArchived == true || !it.isArchived }
                .filter { it !is Exam && it.date < (range ?: LocalDate.now()) && !it.isDone }
                .sortedWith(EventDateComparator())
        }

        /**
         * Produces null until all four inputs are present, then covers the date and the 30 days
         * after it, 31 days in all, both ends inclusive.
         */
        private fun buildTimetableMap(
            vm: AgendaViewModel,
            date: LocalDate?,
            timetable: Timetable?,
            lessons: List<Lesson>?,
            holidays: List<Holiday>?
        ): Map<LocalDate, List<LessonWithOccurrenceIdAndDate>>? {
            if (date == null || timetable == null || lessons == null || holidays == null) return null
            return vm.buildDayMap(lessons, timetable, holidays, date, date.plusDays(30))
        }

        /**
         * A null planner gives no source, so the switchMap has nothing to follow.
         */
        private fun createTaskSource(
            vm: AgendaViewModel,
            planner: Planner?
        ): LiveData<List<Event>>? {
            if (planner == null) return null
            return vm.eventRepository.observePlannerEvents(planner.id)
        }

        /**
         * Null options fall back to the ViewOptions defaults. The archived and completed filters
         * apply in every layout, but the date filter and the empty-day padding apply only to LIST.
         * For example, with NEXT_7_DAYS and today being the 10th, dates from the 10th through the
         * 17th pass, which is eight days. The keys come back in ascending date order.
         */
        private fun groupTasksByDate(
            tasks: List<Event>?,
            options: ViewOptions?
        ): Map<LocalDate, List<Event>>? {
            val opts = options ?: ViewOptions()
            val today = LocalDate.now()
            val monthStart = today.with(TemporalAdjusters.firstDayOfMonth())
            val monthEnd = today.with(TemporalAdjusters.lastDayOfMonth())
            val nextMonthStart = today.with(TemporalAdjusters.firstDayOfNextMonth())
            val nextMonthEnd = nextMonthStart.with(TemporalAdjusters.lastDayOfMonth())

            val grouped = tasks
                ?.filter { opts.isShowingArchived || !it.isArchived }
                ?.filter { opts.isShowingCompleted || !it.isDone }
                ?.filter {
                    // UPCOMING and BOARD ignore the date filter and keep every date.
                    if (opts.layout != ViewLayout.LIST) true
                    else when (opts.filtering) {
                        DateFilter.YESTERDAY -> it.date == today.minusDays(1)
                        DateFilter.TODAY -> it.date == today
                        DateFilter.TOMORROW -> it.date == today.plusDays(1)
                        DateFilter.NEXT_7_DAYS -> it.date in today..today.plusDays(7)
                        DateFilter.THIS_MONTH -> it.date in monthStart..monthEnd
                        DateFilter.NEXT_MONTH -> it.date in nextMonthStart..nextMonthEnd
                        DateFilter.ALL -> true
                    }
                }
                ?.groupBy { it.date }
                ?.toMutableMap()

            // In the list layout every day of a bounded range gets an entry, even without tasks
            if (opts.layout == ViewLayout.LIST) {
                // Only the multi-day bounded filters are padded, so YESTERDAY, TODAY, TOMORROW and
                // ALL show only days that have events.
                val (rangeStart, rangeEnd) = when (opts.filtering) {
                    DateFilter.NEXT_7_DAYS -> today to today.plusDays(7)
                    DateFilter.THIS_MONTH -> monthStart to monthEnd
                    DateFilter.NEXT_MONTH -> nextMonthStart to nextMonthEnd
                    else -> null to null
                }
                rangeStart
                    ?.let { start -> rangeEnd?.let { end -> start to end } }
                    ?.let { (start, end) ->
                        var day = start
                        while (day <= end) {
                            // grouped is null only when tasks was null, in which case nothing is
                            // padded and null is returned.
                            if (grouped != null && !grouped.containsKey(day)) {
                                grouped[day] = emptyList()
                            }
                            day = day.plusDays(1)
                        }
                    }
            }
            return grouped?.toSortedMap()
        }

        /**
         * Posts only when the stored date differs from today, so the combined results recompute
         * once per day change rather than on every tick. postValue is used because it may be
         * called from any thread.
         */
        private fun refreshToday(vm: AgendaViewModel) {
            val today = LocalDate.now()
            if (vm.currentDate.value == null || !vm.currentDate.value!!.isEqual(today)) {
                vm.currentDate.postValue(today)
            }
        }
    }

    /**
     * Orders by event date alone. Because sortedWith is stable, events on the same date keep their
     * incoming order.
     */
    class EventDateComparator : Comparator<Event> {
        override fun compare(first: Event, second: Event): Int {
            val firstDate = first.date
            val secondDate = second.date
            return compareValues(firstDate, secondDate)
        }
    }

    /**
     * Input for the planners switchMap. It is set through setPlanner.
     */
    private val plannerData = MutableLiveData<Planner>()
    private val timetableData = MutableLiveData<Timetable>()
    private val lessons = MutableLiveData<List<Lesson>>()
    private val holidays = MutableLiveData<List<Holiday>>()
    private val optionsData = MutableLiveData<ViewOptions>()
    val options: LiveData<ViewOptions>
        get() = optionsData
    /**
     * Starts at page 0. As a StateFlow, it ignores emissions equal to the current value.
     */
    private val pageIndexFlow = MutableStateFlow(0)
    val pageIndex: StateFlow<Int>
        get() = pageIndexFlow

    /**
     * setValue must run on the main thread, which also holds for the other setters below.
     */
    fun setHolidays(newHolidays: List<Holiday>?) {
        holidays.value = newHolidays
    }

    fun setLessons(newLessons: List<Lesson>?) {
        lessons.value = newLessons
    }

    private val currentDate = MutableLiveData(LocalDate.now())
    val dateData: LiveData<LocalDate>
        get() = currentDate
    /**
     * Re-subscribes to a new planner's events each time plannerData changes.
     */
    private val planners = plannerData.switchMap { planner ->
        createTaskSource(this, planner)
    }

    /**
     * Grouped, filtered events keyed by date. This recomputes when either the events or the
     * options change.
     */
    val visibleTasks: LiveData<Map<LocalDate, List<Event>>?> = LiveDataCombiner.combineTwo(
        planners,
        optionsData
    ) { tasks, opts -> groupTasksByDate(tasks, opts) }

    /**
     * Recomputes on event, date or option changes, listing overdue-style events that are before
     * the current date and not done.
     */
    val upcomingTasks: LiveData<List<Event>?> = LiveDataCombiner.combineThree(
        planners, currentDate, optionsData
    ) { tasks, date, opts -> filterAndSortTasks(tasks, date, opts) }

    /**
     * Rebuilds the 31-day lesson map when the date rolls over or when any timetable input changes.
     */
    val timetableByDate: LiveData<Map<LocalDate, List<LessonWithOccurrenceIdAndDate>>?> = LiveDataCombiner.combineFour(
        currentDate, timetableData, lessons, holidays
    ) { date, timetable, lessonsVal, holidaysVal ->
        buildTimetableMap(this, date, timetable, lessonsVal, holidaysVal)
    }

    val today = MutableLiveData(LocalDate.now())
    val dueDates = MutableLiveData<Any>()
    /** An event to open (its editor, or its details beside the list). */
    val selectedItem = MutableLiveData<ConsumableEvent<Event>>()
    /** An event whose actions sheet is to be shown. */
    val editItem = MutableLiveData<ConsumableEvent<Event>>()
    /** A day tapped in the week strip, for the list to scroll to. */
    val selectedDate = MutableLiveData<ConsumableEvent<LocalDate>>()
    val selectedTimetable = MutableLiveData<Timetable>()

    init {
        // Options are set here, after the combined LiveData above were created, so they first see
        // null options until this assignment.
        optionsData.value = ViewOptions.load(application)
        // Keeps the current date up to date while the view model is alive
        viewModelScope.launchRepeatingAction(
            1000L
        ) {
            // Runs refreshToday through launchRepeatingAction with 1000L, for as long as
            // viewModelScope is active.
            refreshToday(this@AgendaViewModel)
        }
    }

    fun emitPageIndex(index: Int) = viewModelScope.launch { pageIndexFlow.emit(index) }

    fun setPlanner(planner: Planner?) {
        plannerData.value = planner
    }

    fun setTimetable(timetable: Timetable?) {
        timetableData.value = timetable
    }

    /**
     * Publishes the new options first so the grouped and upcoming results recompute, then persists
     * them.
     */
    fun updateOptions(newOptions: ViewOptions) {
        optionsData.value = newOptions
        newOptions.save(getApplication())
    }

    /**
     * Builds a new object of the same subtype from item, flips its archived flag and saves it. The
     * returned Boolean is whatever saveEvent returns.
     */
    suspend fun toggleArchived(item: Event): Boolean {
        val updated = when (item) {
            is Homework -> Homework(item).apply { isArchived = !isArchived }
            is Exam -> Exam(item).apply { isArchived = !isArchived }
            is Reminder -> Reminder(item).apply { isArchived = !isArchived }
        }
        return eventRepository.saveEvent(updated)
    }

    /**
     * Toggles completedAt between now and null for homework and reminders. Any other event type,
     * such as an exam, is not saved and yields false.
     */
    suspend fun markCompleted(item: Event): Boolean {
        val updated = when (item) {
            is Homework -> Homework(item).apply {
                completedAt = if (completedAt == null) LocalDateTime.now() else null
            }
            is Reminder -> Reminder(item).apply {
                completedAt = if (completedAt == null) LocalDateTime.now() else null
            }
            else -> null
        }
        return updated?.let { eventRepository.saveEvent(it) } ?: false
    }

    suspend fun deleteItem(item: Event): Boolean = eventRepository.deleteEvent(item)

    /**
     * Fills one entry per day from start to end, inclusive. The start of the week is read from the
     * application on every iteration.
     */
    private fun buildDayMap(
        lessons: List<Lesson>,
        timetable: Timetable,
        holidays: List<Holiday>,
        start: LocalDate,
        end: LocalDate
    ): Map<LocalDate, List<LessonWithOccurrenceIdAndDate>> {
        val map = mutableMapOf<LocalDate, List<LessonWithOccurrenceIdAndDate>>()
        var date = start
        while (date <= end) {
            val startOfWeek = TimetableUtils.getStartOfWeek(getApplication())
            map[date] = TimetableUtils.getLessonsForDate(lessons, date, timetable, holidays, startOfWeek)
            date = date.plusDays(1)
        }
        return map
    }

    /**
     * The defaults here are also what groupTasksByDate uses when options are null.
     */
    data class ViewOptions(
        val layout: ViewLayout = ViewLayout.UPCOMING,
        val filtering: DateFilter = DateFilter.NEXT_7_DAYS,
        val isShowingCompleted: Boolean = true,
        val isShowingArchived: Boolean = false,
        val isShowingOverdue: Boolean = false,
        val isShowingLessons: Boolean = false
    ) {
        companion object {
            /**
             * Each enum is matched by its stored index. A missing key reads as -1, which matches
             * no entry and so selects the default. The Boolean fallbacks equal the constructor
             * defaults.
             */
            fun load(context: Context): ViewOptions {
                val prefs = AppSettings.getPreferences(context)
                val layout = ViewLayout.entries.firstOrNull {
                    it.index == prefs.getInt("pref_agenda_layout", -1)
                } ?: ViewLayout.defaultLayout
                val filtering = DateFilter.entries.firstOrNull {
                    it.index == prefs.getInt("pref_agenda_filter_by_date", -1)
                } ?: DateFilter.defaultFilter
                val showFinished = prefs.getBoolean("pref_agenda_show_finished", true)
                val showArchived = prefs.getBoolean("pref_agenda_show_archived", false)
                val showOverdue = prefs.getBoolean("pref_agenda_show_overdue", false)
                val showLessons = prefs.getBoolean("pref_agenda_show_lessons", false)
                return ViewOptions(layout, filtering, showFinished, showArchived, showOverdue, showLessons)
            }
        }

        /**
         * Uses the same keys as load. apply() writes asynchronously, so the stored values may lag
         * briefly behind optionsData.
         */
        fun save(context: Context) {
            AppSettings.getPreferences(context).edit().apply {
                putInt("pref_agenda_layout", layout.index)
                putInt("pref_agenda_filter_by_date", filtering.index)
                putBoolean("pref_agenda_show_finished", isShowingCompleted)
                putBoolean("pref_agenda_show_archived", isShowingArchived)
                putBoolean("pref_agenda_show_overdue", isShowingOverdue)
                putBoolean("pref_agenda_show_lessons", isShowingLessons)
                apply()
            }
        }
    }

    /**
     * The index is what gets persisted, so renumbering entries would change how saved preferences
     * are read back.
     */
    enum class ViewLayout(
        val index: Int,
        val labelRes: Int
    ) {
        UPCOMING(0, R.string.task_layout_agenda),
        LIST(1, R.string.task_layout_list),
        BOARD(2, R.string.task_layout_board);

        companion object {
            val defaultLayout: ViewLayout = UPCOMING
        }
    }

    /**
     * The index is stored under pref_agenda_filter_by_date, so the numbers must stay stable for
     * saved choices to load correctly.
     */
    enum class DateFilter(
        val index: Int,
        val labelRes: Int
    ) {
        YESTERDAY(0, R.string.homework_yesterday),
        TODAY(1, R.string.homework_today),
        TOMORROW(2, R.string.homework_tomorrow),
        NEXT_7_DAYS(3, R.string.homework_next_7_days),
        THIS_MONTH(4, R.string.homework_this_month),
        NEXT_MONTH(5, R.string.homework_next_month),
        ALL(6, R.string.homework_all);

        companion object {
            val defaultFilter: DateFilter = NEXT_7_DAYS
        }
    }
}
