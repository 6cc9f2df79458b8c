package app.settings.notifications

import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.reminders.NotificationCategory
import app.reminders.NotificationPrefs
import app.viewmodel.TimetableFilterViewModel
import app.viewmodel.TimetableFilterViewModelFactory
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.notifications.NotificationOneTimeSchedulerWorker

/**
 * The notification setup wizard: welcome, permissions, notification settings, then done. Each
 * step's "next" result on this activity's fragment manager moves on; the last one stores the
 * settings step's choices and closes it.
 */
class NotificationSetupActivity : AppCompatActivity() {

    /** The settings step's choices, shared with NotificationSettingsFragment. */
    private val choices: TimetableFilterViewModel by viewModels { TimetableFilterViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.container })
        if (savedInstanceState == null) show(WelcomeFragment())

        val manager = supportFragmentManager
        manager.setFragmentResultListener("welcome_next_key", this) { _, _ -> show(PermissionsFragment()) }
        manager.setFragmentResultListener("permissions_next_key", this) { _, _ -> show(NotificationSettingsFragment()) }
        manager.setFragmentResultListener("notifications_next_key", this) { _, _ -> show(CompleteFragment()) }
        manager.setFragmentResultListener("complete_next_key", this) { _, _ -> save(); finish() }
    }

    /**
     * Stores the choices where the notification settings page and the reminders read them. The
     * step's switches are the page's, as its layout labels them: timetable alerts, the agenda
     * summary and its "notify" switch.
     */
    private fun save() {
        val prefs = NotificationPrefs(this)
        prefs.setEnabled(NotificationCategory.TIMETABLE, choices.showSaturdays.value!!)
        prefs.setEnabled(NotificationCategory.AGENDA, choices.showSundays.value!!)
        prefs.setUpcomingClassEnabled(choices.showEvents.value!!)
        prefs.setDaysOfWeek(choices.daysOfWeek.value!!)
        prefs.setTimesOfDay(choices.timesOfDay.value!!)
        NotificationOneTimeSchedulerWorker.schedule(this)
    }

    private fun show(step: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.container, step).commit()
    }
}
