/*
 * Drives a calendar screen: the UI pushes a planner, a selected day, a month, a timetable and a
 * lesson list through the setters, and LiveData chains turn those inputs into a day view and a
 * month view. The planner and day feed dayEvents, while lessons, day, timetable and the planner's
 * holidays feed timetableOccurrences, and calendarData merges both with the timetable's duration
 * unit. The planner and month feed events, which covers a three-month window of events that are
 * not done. The suspend methods save or delete single events through EventRepository and return
 * its Boolean result.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import app.livedata.LiveDataCombiner
import app.repository.EventRepository
import app.repository.HolidayRepository
import app.timetable.LessonWithOccurrenceIdAndDate
import app.timetable.TimetableUtils
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Exam
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Reminder as TaskEvent
import zalbevik.android.gradehelper.realm.Timetable
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.TemporalAdjusters

class CalendarViewModel(
    application: Application,
    private val eventRepository: EventRepository,
    private val holidayRepository: HolidayRepository
) : AndroidViewModel(application) {

    /**
     * These inputs are written only by the setters below and stay null until their setter is first
     * called; the loaders treat a missing planner id or date as nothing to load.
     */
    private val selectedPlanner = MutableLiveData<Planner?>()
    private val selectedDateInput = MutableLiveData<LocalDate?>()
    private val selectedMonth = MutableLiveData<LocalDate?>()
    /**
     * Pairs the planner with the selected day for dayEvents, so a new pair here makes the
     * switchMap below reload that day's events.
     */
    private val plannerWithDate = LiveDataCombiner.combineTwo(
        selectedPlanner,
        selectedDateInput,
        ::createPlannerWithDate
    )
    /**
     * Uses the same pairing as plannerWithDate but with the month value, so the month view's range
     * follows setMonth rather than selectDate.
     */
    private val plannerWithMonth = LiveDataCombiner.combineTwo(
        selectedPlanner,
        selectedMonth,
        ::createPlannerWithSelectedDate
    )
    /**
     * switchMap drops the previous repository source each time a new pair arrives; when
     * loadDayEvents returns null, no source is attached and no new list is emitted.
     */
    private val dayEvents = plannerWithDate.switchMap { loadDayEvents(it) }
    private val selectedTimetable = MutableLiveData<Timetable?>()
    private val lessonsList = MutableLiveData<List<Lesson>?>()
    /**
     * Holidays are looked up by planner id and feed only the lesson occurrences.
     */
    private val plannerHolidays = selectedPlanner.switchMap { loadHolidays(it) }
    private val timetableOccurrences = LiveDataCombiner.combineFour(
        lessonsList,
        selectedDateInput,
        selectedTimetable,
        plannerHolidays
    ) { lessons, date, timetable, holidays ->
        buildOccurrences(lessons, date, timetable, holidays)
    }

    /**
     * dayEvents comes from the repository for the selected date, while the events behind the
     * occurrences come from setLessons.
     */
    val calendarData = LiveDataCombiner.combineThree(
        dayEvents,
        timetableOccurrences,
        selectedTimetable
    ) { events, occurrences, timetable ->
        buildOccurrenceState(events, occurrences, timetable)
    }

    /**
     * Holds the month-view events for the planner and month, with done events removed by
     * filterVisible.
     */
    val events = plannerWithMonth.switchMap { loadMonthEvents(it) }

    val currentMonth: LiveData<LocalDate?>
        get() = selectedMonth

    /**
     * Reads the current value synchronously, so it is null until selectDate has been called.
     */
    val selectedDate: LocalDate?
        get() = this.selectedDateInput.value

    /**
     * Every setter uses setValue, which LiveData only allows on the main thread.
     */
    fun setMonth(month: LocalDate) {
        selectedMonth.setValue(month)
    }

    fun setLessons(lessons: List<Lesson>?) {
        lessonsList.setValue(lessons)
    }

    fun setPlanner(planner: Planner?) {
        selectedPlanner.setValue(planner)
    }

    fun selectDate(date: LocalDate) {
        selectedDateInput.setValue(date)
    }

    fun setTimetable(timetable: Timetable?) {
        selectedTimetable.setValue(timetable)
    }

    // Sets the completion time to now when it is unset, clears it otherwise
    suspend fun markAsDone(event: Event?): Boolean =
        if (event is Homework) {
            // The completion time is flipped on the object built by Homework(event), and that
            // object is what gets saved; the repository's Boolean is returned.
            val homework = Homework(event).also { saved ->
                saved.completedAt = if (saved.completedAt == null) LocalDateTime.now() else null
            }
            eventRepository.saveEvent(homework)
        } else if (event is TaskEvent) {
            // TaskEvent follows the same rule; an event of any other type, or null, returns false
            // without reaching the repository.
            val taskEvent = TaskEvent(event).also { saved ->
                saved.completedAt = if (saved.completedAt == null) LocalDateTime.now() else null
            }
            eventRepository.saveEvent(taskEvent)
        } else false

    /**
     * Flips isDone for Homework and TaskEvent before saving; an event of a type not listed below
     * ends in NoWhenBranchMatchedException before the repository is reached.
     */
    suspend fun toggleDone(event: Event): Boolean {
        val toggled =
            if (event is Homework) {
                Homework(event).also { it.isDone = !it.isDone }
            } else if (event is Exam) {
                Exam(event).also { it.isArchived = !it.isDone }
            } else if (event is TaskEvent) {
                TaskEvent(event).also { it.isDone = !it.isDone }
            } else {
                throw NoWhenBranchMatchedException()
            }

        return eventRepository.saveEvent(toggled)
    }

    /**
     * Flips isArchived on the object built from the event and saves it, so archiving twice
     * restores the first state.
     */
    suspend fun archive(event: Event): Boolean = eventRepository.saveEvent(
        when (event) {
            is Homework -> Homework(event).apply { isArchived = !isArchived }
            is Exam -> Exam(event).apply { isArchived = !isArchived }
            is TaskEvent -> TaskEvent(event).apply { isArchived = !isArchived }
        }
    )

    /**
     * Delegates straight to the repository and returns its Boolean unchanged.
     */
    suspend fun delete(event: Event): Boolean =
        eventRepository.deleteEvent(event)

    private fun createPlannerWithDate(
        planner: Planner?,
        selectedDate: LocalDate?
    ): PlannerWithSelectedDate {
        return PlannerWithSelectedDate(planner, selectedDate)
    }

    /**
     * Identical to createPlannerWithDate; here selectedDate carries whatever day was passed to
     * setMonth.
     */
    private fun createPlannerWithSelectedDate(
        planner: Planner?,
        selectedDate: LocalDate?
    ): PlannerWithSelectedDate {
        return PlannerWithSelectedDate(planner, selectedDate)
    }

    /**
     * Asks for a range whose start and end are the same day, so only that day's events come back;
     * it returns null when there is no planner id or no date.
     */
    private fun loadDayEvents(
        plannerWithDate: PlannerWithSelectedDate
    ): LiveData<List<Event>>? {
        val plannerId = plannerWithDate.planner?.id
        val date = plannerWithDate.selectedDate
        return if (plannerId == null || date == null) null else eventRepository.observeEventsInRange(
            plannerId,
            date,
            date
        )
    }

    /**
     * A null planner or planner id yields null, so switchMap attaches no holiday source.
     */
    private fun loadHolidays(planner: Planner?): LiveData<List<Holiday>>? =
        planner?.id?.let { holidayRepository.getPlannerHolidaysLiveData(it) }

    private fun buildOccurrences(
        lessons: List<Lesson>?,
        selectedDate: LocalDate?,
        timetable: Timetable?,
        holidays: List<Holiday>?
    ): List<LessonWithOccurrenceIdAndDate> {
        // Lessons may be null and count as empty, but timetable, holidays and date are required.
        if (timetable == null || holidays == null || selectedDate == null) {
            return emptyList()
        }

        // The start of week is read through the application context on every rebuild and passed on
        // together with the raw inputs.
        return TimetableUtils.getLessonsForDate(
            lessons ?: emptyList(),
            selectedDate,
            timetable,
            holidays,
            TimetableUtils.getStartOfWeek(getApplication())
        )
    }

    /**
     * Done events are dropped from the day list, and a null event list stays null. Without a
     * timetable, the duration unit defaults to HOUR.
     */
    private fun buildOccurrenceState(
        events: List<Event>?,
        occurrences: List<LessonWithOccurrenceIdAndDate>?,
        timetable: Timetable?
    ): EventsAndLessons {
        return EventsAndLessons(
            events?.filterNot { it.isDone },
            occurrences,
            timetable?.durationUnit ?: Timetable.DurationUnit.HOUR
        )
    }

    private fun loadMonthEvents(
        plannerWithDate: PlannerWithSelectedDate
    ): LiveData<List<Event>?>? {
        val plannerId = plannerWithDate.planner?.id
        val date = plannerWithDate.selectedDate
        if (plannerId == null || date == null) {
            return null
        }

        // For example, a month value anywhere in May gives a range from the first of April to the
        // last day of June, so the window always spans three whole months around the given one.
        val startDate = date.minusMonths(1).with(TemporalAdjusters.firstDayOfMonth())
        val endDate = date.plusMonths(1).with(TemporalAdjusters.lastDayOfMonth())
        return eventRepository.observeEventsInRange(plannerId, startDate, endDate)
            .map(::filterVisible)
    }

    /**
     * Null passes through as null; otherwise events with isDone set are removed.
     */
    private fun filterVisible(events: List<Event>?): List<Event>? =
        events?.filterNot { it.isDone }

    /**
     * As a data class, two pairs with an equal planner and date compare equal.
     */
    private data class PlannerWithSelectedDate(val planner: Planner?, val selectedDate: LocalDate?)
}
