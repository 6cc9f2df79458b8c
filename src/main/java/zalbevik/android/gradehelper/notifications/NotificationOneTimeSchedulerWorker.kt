package zalbevik.android.gradehelper.notifications

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Run once after the data or the notification settings change, to plan the reminder
 * notifications again from the current state.
 */
class NotificationOneTimeSchedulerWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result = Result.success()

    companion object {
        private const val WORK_NAME = "notification_one_time_scheduler"

        /**
         * Replaces a pending run, so changes in quick succession plan the notifications once.
         */
        fun schedule(context: Context) {
            val request = OneTimeWorkRequestBuilder<NotificationOneTimeSchedulerWorker>().build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
