package app.reminders

import android.app.Notification
import android.content.Context
import app.timetable.TimetableUtils
import zalbevik.android.gradehelper.notifications.NotificationOneTimeSchedulerWorker
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.Timetable
import java.time.LocalDateTime

/**
 * Plans the reminder notifications from the selected planner's schedule: the agenda digest at the
 * chosen times of day on the chosen days, each event's own reminder moments, and an alert before
 * every class. NotificationOneTimeSchedulerWorker posts the ones that fall due.
 */
object ReminderScheduler {

    /** One notification to post at [at]; [build] gives null when there is nothing to say. */
    class Reminder(val at: LocalDateTime, val id: Int, val build: () -> Notification?)

    @Volatile private var events: List<Event> = emptyList()
    @Volatile private var lessons: List<Lesson> = emptyList()
    @Volatile private var holidays: List<Holiday> = emptyList()

    /** Keeps the schedule and plans its notifications again. */
    fun resetReminders(context: Context, events: List<Event>, lessons: List<Lesson>, holidays: List<Holiday>) {
        this.events = events
        this.lessons = lessons
        this.holidays = holidays
        NotificationOneTimeSchedulerWorker.schedule(context)
    }

    /** The reminders whose moment lies after [from], up to and including [to]. */
    fun reminders(context: Context, from: LocalDateTime, to: LocalDateTime): List<Reminder> {
        val prefs = NotificationPrefs(context)
        val events = events.filter { !it.isDone && !it.isArchived }
        val result = mutableListOf<Reminder>()
        val inRange = { at: LocalDateTime -> at > from && at <= to }

        for (event in events) {
            event.remindAtList?.map { it.date.atTime(it.time) }?.filter(inRange)?.forEach { at ->
                result += Reminder(at, (event.id + at).hashCode()) { NotificationFactory.buildEventNotification(context, event) }
            }
        }

        var date = from.toLocalDate()
        while (date <= to.toLocalDate()) {
            val day = date
            if (prefs.isEnabled(NotificationCategory.AGENDA) && day.dayOfWeek in prefs.daysOfWeek) {
                // The digest lists what is due on that day and the next.
                val due = events.filter { it.date == day || it.date == day.plusDays(1) }.sortedBy { it.date }
                prefs.timesOfDay.map { day.atTime(it) }.filter(inRange).forEach { at ->
                    result += Reminder(at, DIGEST_ID) { NotificationFactory.buildDigestNotification(context, due) }
                }
            }
            if (prefs.isEnabled(NotificationCategory.TIMETABLE)) {
                val startOfWeek = TimetableUtils.getStartOfWeek(context)
                lessons.groupBy { it.timetable }.forEach { (timetable, lessons) ->
                    if (timetable == null || timetable.durationUnit != Timetable.DurationUnit.HOUR) return@forEach
                    TimetableUtils.getLessonsForDate(lessons, day, timetable, holidays, startOfWeek).forEach { item ->
                        val start = item.startMinutes ?: return@forEach
                        val end = item.endMinutes ?: start
                        val at = day.atStartOfDay().plusMinutes(start - prefs.upcomingClassMinutes)
                        if (inRange(at)) result += Reminder(at, item.key().hashCode()) {
                            NotificationFactory.buildLessonNotification(context, item.lesson, start, end)
                        }
                    }
                }
            }
            date = date.plusDays(1)
        }
        return result.sortedBy { it.at }
    }

    private const val DIGEST_ID = 1
}
