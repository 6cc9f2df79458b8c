package app.reminders

import android.content.Context
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale

/** The notification settings' summaries: chosen days ("Mon, Wed") and times of day ("7:00 AM, 5:00 PM"). */
object ReminderFormatter {

    fun formatDaysOfWeek(context: Context, days: Set<DayOfWeek>, style: TextStyle, locale: Locale): String =
        days.sorted().joinToString(", ") { it.getDisplayName(style, locale) }

    fun formatTimes(context: Context, times: Set<LocalTime>): String =
        times.sorted().joinToString(", ") { DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(it) }
}
