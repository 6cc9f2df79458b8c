package app.reminders

import android.content.Context
import zalbevik.android.gradehelper.notifications.NotificationOneTimeSchedulerWorker
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Lesson

/** Plans the reminder notifications again after the schedule changes. */
object ReminderScheduler {

    /** The lists are the schedule as it stands; the one-time scheduler plans from the current state. */
    fun resetReminders(context: Context, events: List<Event>, lessons: List<Lesson>, holidays: List<Holiday>) {
        NotificationOneTimeSchedulerWorker.schedule(context)
    }
}
