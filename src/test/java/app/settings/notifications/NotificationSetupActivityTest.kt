/*
 * Drives the notification setup wizard from start to finish. It taps the floating button through
 * the steps, picks Wednesday alone in the settings step's day picker, and finishes. It then checks
 * that the choice is stored in NotificationPrefs. It also checks that ReminderScheduler places
 * every reminder of the coming week on a Wednesday, so the stored day and the scheduled digest
 * agree.
 */
package app.settings.notifications

import android.Manifest
import android.os.Looper
import android.view.View
import app.reminders.NotificationPrefs
import app.reminders.ReminderScheduler
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import com.afollestad.materialdialogs.list.uncheckAllItems
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import zalbevik.android.gradehelper.R
import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Its own class: the wizard's save schedules the reminder worker, and WorkManager, one per process, keeps the
 * application of the first test that uses it (ReminderSchedulerTest reads what its worker posts).
 */
@RunWith(RobolectricTestRunner::class)
class NotificationSetupActivityTest {

    @Test
    fun dayChosenInTheWizardIsStoredAndIsWhereTheAgendaDigestFalls() {
        val app = RuntimeEnvironment.getApplication()
        // Both permissions are granted before the activity is built, so any check the wizard makes
        // for them passes once its steps run.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val wizard = Robolectric.buildActivity(NotificationSetupActivity::class.java).setup().get()
        // Each advance clicks the button and then drains the main looper, so the next step's views
        // exist before the test touches them.
        fun next() { wizard.findViewById<View>(R.id.fab).performClick(); shadowOf(Looper.getMainLooper()).idle() }
        next()
        next()
        // The settings step: its days button picks Wednesday alone.
        wizard.findViewById<View>(R.id.firstButton).performClick()
        val picker = ShadowDialog.getLatestDialog() as MaterialDialog
        picker.uncheckAllItems()
        // Unchecking everything first leaves exactly one day ticked. Index 2 is the entry the
        // assertions below expect to be Wednesday.
        picker.checkItem(2)
        picker.getActionButton(WhichButton.POSITIVE).performClick()
        next()
        next()

        assertTrue(wizard.isFinishing)
        assertEquals(setOf(DayOfWeek.WEDNESDAY), NotificationPrefs(app).daysOfWeek)
        val from = LocalDate.now().atStartOfDay()
        // Reminders are asked for from the start of today over seven days, which covers each
        // weekday once. A set holding only Wednesday therefore shows that no other day was
        // scheduled.
        assertEquals(setOf(DayOfWeek.WEDNESDAY), ReminderScheduler.reminders(app, from, from.plusDays(7)).map { it.at.dayOfWeek }.toSet())
    }
}
