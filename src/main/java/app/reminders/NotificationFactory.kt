/*
 * Builds three kinds of Notification: a summary of due events, a single event and an upcoming
 * lesson. Each builder reads NotificationPrefs for its sound and vibrate defaults, and lights are
 * always on. Each one attaches a PendingIntent that opens MainActivity with an AppCategory key
 * under "k_override_identifier", so the app opens on the agenda or the timetable. Only the digest
 * builder checks prefs.isEnabled. The event builders use channel "ch_agenda" and request code 1,
 * and the lesson builder uses "ch_timetable" and request code 2.
 */
package app.reminders

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.livedata.DateFormatters
import app.navigation.AppCategory
import app.timetable.TimetableUtils
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Reminder
import zalbevik.android.gradehelper.realm.Exam
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.Timetable.DurationUnit
import zalbevik.android.gradehelper.utilities.MyApplication
import java.text.MessageFormat
import java.time.LocalDate
import java.util.Locale

object NotificationFactory {
    fun buildDigestNotification(context: Context, events: List<Event>): Notification? {
        val prefs = NotificationPrefs(context)

        // Null when the summary is disabled, and when there are no events unless "notify when
        // nothing is due" is on; then it is built without lines, with a count of 0.
        if (!prefs.isEnabled || events.isEmpty() && !prefs.isUpcomingClassEnabled()) return null

        // The title counts every event, not only the ones listed below. For example, 8 events give
        // a count of 8 in the title but show only 5 lines.
        val title = MessageFormat.format(context.resources.getString(R.string.notification_title), events.size)
        val text = context.resources.getString(R.string.notification_details)
        val style = NotificationCompat.InboxStyle()
                .setSummaryText(text)
                .setBigContentTitle(title)

        // Only the first five titles become inbox lines, and the rest are left out silently.
        events.map { it.title }.forEachIndexed { i, s ->
            if (i < 5) {
                style.addLine(s)
            }
        }

        // Notification flags
        var optionsFlags = Notification.DEFAULT_LIGHTS
        // The flags are combined bitwise, so with both preferences on the result is DEFAULT_LIGHTS
        // | DEFAULT_SOUND | DEFAULT_VIBRATE.
        if (prefs.isSoundEnabled) optionsFlags = optionsFlags or Notification.DEFAULT_SOUND
        if (prefs.isVibrateEnabled) optionsFlags = optionsFlags or Notification.DEFAULT_VIBRATE

        val overrideIdentifier = AppCategory.AGENDA
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("k_override_identifier", overrideIdentifier.key)
        }
        // The digest and event notifications build the same intent with the same request code 1,
        // so they share one PendingIntent. FLAG_UPDATE_CURRENT only rewrites its identical extra,
        // and FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        val pendingIntent = PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(context, "ch_agenda")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_school_white_24dp)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setDefaults(optionsFlags)
                .setContentIntent(pendingIntent)

        // The InboxStyle is attached only when there are lines. An empty digest, which is allowed
        // when upcoming-class notifications are on, shows only the plain title and text.
        if (events.isNotEmpty()) {
            builder.setStyle(style)
        }

        return builder.build()
    }

    fun buildEventNotification(context: Context, event: Event): Notification {
        val prefs = NotificationPrefs(context)

        var flags = Notification.DEFAULT_LIGHTS
        if (prefs.isSoundEnabled) {
            flags = flags or Notification.DEFAULT_SOUND
        }
        if (prefs.isVibrateEnabled) {
            flags = flags or Notification.DEFAULT_VIBRATE
        }

        val overrideIdentifier = AppCategory.AGENDA
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("k_override_identifier", overrideIdentifier.key)
        }
        val pendingIntent = PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Dates in the current year show only the day and month. Any other year shows the full
        // date, so an event next January shows its year.
        val date = if (event.date.year == LocalDate.now().year) {
            DateFormatters.dayAndMonthFormatter(MyApplication.getLocale(context)).format(event.date)
        } else {
            DateFormatters.fullDateFormatter(MyApplication.getLocale(context)).format(event.date)
        }
        val title = event.title

        // With no else branch this compiles only while Homework, Exam and Reminder cover every Event
        // subtype. A new subtype must be handled here.
        val text = when (event) {
            is Homework -> event.subject?.name?.let { "$it  •  $date" } ?: date
            is Exam -> event.subject?.name?.let { "$it  •  $date" } ?: date
            is Reminder -> date
        }

        val builder = NotificationCompat.Builder(context, "ch_agenda")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_school_white_24dp)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setDefaults(flags)
                .setContentIntent(pendingIntent)

        return builder.build()
    }

    fun buildLessonNotification(context: Context, lesson: Lesson,
                                startMinutes: Long, endMinutes: Long): Notification {
        val builder = NotificationCompat.Builder(context, "ch_timetable")

        val resources = context.resources
        // The subject name is preferred, then the lesson's own title, then an empty string. The
        // title format always gets a value, even if it is empty.
        val subjectName = lesson.subject?.name ?: lesson.title ?: ""

        val title = resources.getString(R.string.notifications_timetable_upcoming_title_sing_format, subjectName)
        var text = TimetableUtils.formatTimeRange(context, startMinutes, endMinutes, null, null,
                DurationUnit.HOUR, Locale.getDefault())
        // The room is added after a comma only when it is not blank. For example, a time range
        // followed by ", B12".
        lesson.room?.let { room ->
            if (!room.isBlank()) {
                text = String.format("%s, %s", text, room)
            }
        }

        val overrideIdentifier = AppCategory.TIMETABLE
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("k_override_identifier", overrideIdentifier.key)
        }
        // PendingIntents whose intents differ only in extras count as the same. Request code 2
        // keeps this timetable intent separate from the agenda one under code 1, so
        // FLAG_UPDATE_CURRENT cannot overwrite it.
        val pendingIntent = PendingIntent.getActivity(context, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val prefs = NotificationPrefs(context)
        var flags = Notification.DEFAULT_LIGHTS
        if (prefs.isSoundEnabled) flags = flags or Notification.DEFAULT_SOUND
        if (prefs.isVibrateEnabled) flags = flags or Notification.DEFAULT_VIBRATE

        return builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_timer)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(flags)
                .build()
    }
}
