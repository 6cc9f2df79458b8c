package zalbevik.android.gradehelper.notifications

import android.app.NotificationManager
import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.reminders.ReminderScheduler
import settings.AppSettings
import java.time.Duration
import java.time.LocalDateTime

/**
 * Run once after the data or the notification settings change, to plan the reminder
 * notifications again from the current state. Each run posts the reminders that fell due since
 * the last one, then plans itself for the next.
 */
class NotificationOneTimeSchedulerWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        val context = applicationContext
        val prefs = AppSettings.getPreferences(context)
        val now = LocalDateTime.now()
        val last = prefs.getString(KEY_LAST_RUN, null)?.let { LocalDateTime.parse(it) }?.coerceAtMost(now) ?: now
        val manager = context.getSystemService(NotificationManager::class.java)
        ReminderScheduler.reminders(context, last, now).forEach { reminder ->
            reminder.build()?.let { manager.notify(reminder.id, it) }
        }
        prefs.edit().putString(KEY_LAST_RUN, now.toString()).apply()

        ReminderScheduler.reminders(context, now, now.plusDays(8)).firstOrNull()?.let {
            schedule(context, Duration.between(now, it.at))
        }
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "notification_one_time_scheduler"
        private const val KEY_LAST_RUN = "pref_notifications_last_run"

        /**
         * Replaces a pending run, so changes in quick succession plan the notifications once.
         */
        fun schedule(context: Context) = schedule(context, Duration.ZERO)

        private fun schedule(context: Context, delay: Duration) {
            val request = OneTimeWorkRequestBuilder<NotificationOneTimeSchedulerWorker>().setInitialDelay(delay).build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
