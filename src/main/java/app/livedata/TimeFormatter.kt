package app.livedata

import android.content.Context
import android.text.format.DateFormat
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats a minute of the day (0..1439, clamped) as a clock time, in 24-hour or 12-hour form as
 * the device is set.
 */
object TimeFormatter {
    fun format(context: Context, locale: Locale, minuteOfDay: Int): String {
        val pattern = if (DateFormat.is24HourFormat(context)) "H:mm" else "h:mm a"
        return DateTimeFormatter.ofPattern(pattern, locale).format(minutesToLocalTime(minuteOfDay))
    }
}
