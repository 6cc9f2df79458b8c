/*
 * Tests what the notification code produces. resetReminders should post a due event reminder on
 * the agenda channel, with the event's year in the text. buildDigestNotification should title the
 * daily summary by the number of due items and return nothing when the preferences leave no
 * summary to show.
 */
package app.reminders

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import settings.AppSettings
import zalbevik.android.gradehelper.realm.RemindAt
import zalbevik.android.gradehelper.realm.Reminder
import java.time.LocalDate
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class ReminderSchedulerTest {

    @Test
    fun dueEventReminderIsPostedOnTheAgendaChannelWithItsYearWhenNotThisYear() {
        val app = RuntimeEnvironment.getApplication()
        val now = LocalDateTime.now()
        // The last run is set an hour back and the reminder five minutes back, so the reminder
        // time lies between the last run and now.
        AppSettings.getPreferences(app).edit()
            .putString("pref_notifications_last_run", now.minusHours(1).toString()).commit()
        // The event falls next year, so the text must name the year. If the current year is Y, the
        // text must end with "9 March Y+1".
        val date = LocalDate.of(now.year + 1, 3, 9)
        val remindAt = now.minusMinutes(5)
        val event = Reminder("e1", null, "Bring the atlas", date, null, null, 0, false, null, null,
            listOf(RemindAt(remindAt.toLocalDate(), remindAt.toLocalTime())), null)

        ReminderScheduler.resetReminders(app, listOf(event), emptyList(), emptyList())

        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Up to 100 rounds of idling and 50 ms sleeps wait about five seconds for a notification
        // posted later. Once one is present, the remaining rounds do nothing.
        repeat(100) {
            if (manager.allNotifications.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        }
        // single fails if the reminder was posted twice or not at all.
        val notification = manager.allNotifications.single()
        assertEquals("ch_agenda", notification.channelId)
        assertEquals("Bring the atlas", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        val text = notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString()
        assertTrue(text, text.endsWith("9 March ${now.year + 1}"))
    }

    @Test
    fun theDailySummarysTitleCountsTheItemsDue() {
        val app = RuntimeEnvironment.getApplication()
        val due = listOf("Essay", "Atlas").map { Reminder(it, null, it, LocalDate.now(), null, null, 0, false, null, null, null, null) }
        val notification = NotificationFactory.buildDigestNotification(app, due)!!
        assertEquals("2 items due", notification.extras.getString(NotificationCompat.EXTRA_TITLE))

        // Nothing due gives no summary unless "Notify when nothing is due" is on; none while the summary is off.
        val prefs = NotificationPrefs(app)
        // With the preferences as they start, an empty list gives no notification.
        assertNull(NotificationFactory.buildDigestNotification(app, emptyList()))
        // Once setUpcomingClassEnabled is on, an empty list yields a summary titled "Nothing due".
        prefs.setUpcomingClassEnabled(true)
        assertEquals("Nothing due", NotificationFactory.buildDigestNotification(app, emptyList())!!.extras.getString(NotificationCompat.EXTRA_TITLE))
        // With the agenda category switched off, even two due items give null.
        AppSettings.getPreferences(app).edit().putBoolean("pref_notifications_category_agenda", false).commit()
        assertNull(NotificationFactory.buildDigestNotification(app, due))
    }
}
