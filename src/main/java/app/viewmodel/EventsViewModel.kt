/*
 * Exposes one planner's events for the next seven days, merged with lesson, timetable and holiday
 * data, plus a clock tick every second. Setting a planner drives two repository queries, for
 * events in range and for holidays, through switchMap. Their results, the lessons passed to
 * setEventsSource and the chosen timetable go into one combined LiveData built by buildEventState.
 * toggleEventDone reads the current event list, flips the done state on a copy and saves it. The
 * timer started in init is cancelled in onCleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.livedata.LiveDataCombiner
import app.repository.EventRepository
import app.repository.HolidayRepository
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Reminder
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Timetable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Timer
import java.util.TimerTask

class EventsViewModel(
    application: Application,
    private val eventRepository: EventRepository,
    private val holidayRepository: HolidayRepository,
) : AndroidViewModel(application) {

    companion object

    /**
     * Both bounds are fixed when the view model is built, so the seven-day window does not move
     * forward while it lives.
     */
    private val startDate = LocalDate.now()
    private val endDate = LocalDate.now().plusDays(7)
    private val refreshTimer = Timer()

    private val selectedPlanner = MutableLiveData<Planner?>()
    private val selectedTimetable = MutableLiveData<Timetable?>()
    private val eventsSource = MutableLiveData<List<Lesson>?>()

    /**
     * A null planner gives switchMap no source, so no event query runs until a planner is set.
     */
    private val eventsLive = selectedPlanner.switchMap { it.loadEvents() }
    private val holidaysLive = selectedPlanner.switchMap { it.loadHolidays() }

    /**
     * buildEventState turns the four latest values into the single state the screen reads.
     */
    private val combinedEventsLive = LiveDataCombiner.combineFour(eventsLive, eventsSource, selectedTimetable, holidaysLive) { events, lessons, timetable, holidays ->
        buildEventState(events, lessons, timetable, holidays)
    }

    val combinedEvents: LiveData<EventsAndLessonsAndTimetableAndHolidays?> = combinedEventsLive

    private val currentTime = MutableLiveData<Long>()
    val currentTimeLive: LiveData<Long> = currentTime

    fun setEventsSource(lessons: List<Lesson>?) {
        eventsSource.value = lessons
    }

    fun setPlanner(planner: Planner?) {
        selectedPlanner.value = planner
    }

    fun setTimetable(timetable: Timetable?) {
        selectedTimetable.value = timetable
    }

    init {
        // Publishes the current time once per second from the timer thread
        refreshTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // postValue is needed because TimerTask runs off the main thread, where setting
                // value directly is not allowed.
                currentTime.postValue(System.currentTimeMillis())
            }
        }, 0, 1000)
    }

    override fun onCleared() {
        // Stops the timer thread so it no longer posts ticks after the view model is gone.
        refreshTimer.cancel()
        super.onCleared()
    }

    fun toggleEventDone(eventId: String) = viewModelScope.launch {
        // Waits for the first list eventsLive emits; the coroutine belongs to viewModelScope, so
        // clearing the view model cancels it.
        val events = eventsLive.asFlow().first()
        val event = events?.find { it.id == eventId }
        // The event is copied and the copy is toggled between done-now and not done. Types other
        // than Homework and Reminder are left unsaved.
        val updatedEvent = when (event) {
            is Homework -> Homework(event).apply {
                completedAt = if (completedAt == null) LocalDateTime.now() else null
            }
            is Reminder -> Reminder(event).apply {
                completedAt = if (completedAt == null) LocalDateTime.now() else null
            }
            else -> null
        }
        // An id missing from the list, or an unsupported type, leaves updatedEvent null and
        // nothing is saved.
        updatedEvent?.let { eventRepository.saveEvent(it) }
    }

    private fun Planner?.loadEvents(): LiveData<List<Event>>? =
        this?.let { planner ->
            eventRepository.observeEventsInRange(
                plannerId = planner.id,
                from = startDate,
                until = endDate
            )
        }

    private fun Planner?.loadHolidays(): LiveData<List<Holiday>>? =
        this?.id?.let { plannerId ->
            holidayRepository.getPlannerHolidaysLiveData(plannerId)
        }

    /**
     * Returns null until both events and holidays have arrived; lessons and timetable may still be
     * null. Events marked done are dropped, so toggling one to done removes it from the next
     * emission.
     */
    private fun buildEventState(
        events: List<Event>?,
        lessons: List<Lesson>?,
        timetable: Timetable?,
        holidays: List<Holiday>?,
    ): EventsAndLessonsAndTimetableAndHolidays? {
        if (events == null || holidays == null) return null
        val filteredEvents = events.filter { !it.isDone }
        return EventsAndLessonsAndTimetableAndHolidays(
            events = filteredEvents,
            lessons = lessons,
            timetable = timetable,
            holidays = holidays
        )
    }

}
