/*
 * Reads and writes the notification settings in the SharedPreferences from AppSettings. Each
 * getter reads the store again, so it sees values written through any instance. Setters use apply,
 * which writes asynchronously. Every reader falls back to a default when nothing is saved.
 */
package app.reminders

import android.content.Context
import android.content.SharedPreferences
import zalbevik.android.gradehelper.R
import settings.AppSettings
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The notification settings: which categories notify, on which days and at which times the agenda
 * digest comes, how long before a class its alert comes, and sound/vibration.
 */
class NotificationPrefs(private val context: Context) {
    private val prefs: SharedPreferences = AppSettings.getPreferences(context)

    /** The agenda digest is the app's main notification. */
    val isEnabled: Boolean
        get() = isEnabled(NotificationCategory.AGENDA)

    /**
     * The key is "pref_notifications_" plus the category key. The default is true, so every
     * category notifies until it is turned off.
     */
    internal fun isEnabled(category: NotificationCategory): Boolean =
        prefs.getBoolean("pref_notifications_" + category.key, true)

    internal fun setEnabled(category: NotificationCategory, enabled: Boolean) {
        prefs.edit().putBoolean("pref_notifications_" + category.key, enabled).apply()
    }

    /**
     * Unlike the categories, the class alert is off until it is enabled.
     */
    fun isUpcomingClassEnabled(): Boolean = prefs.getBoolean("pref_notifications_upcoming_class", false)

    fun setUpcomingClassEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("pref_notifications_upcoming_class", enabled).apply()
    }

    val isSoundEnabled: Boolean
        get() = prefs.getBoolean("pref_notifications_sound", true)

    val isVibrateEnabled: Boolean
        get() = prefs.getBoolean("pref_notifications_vibrate", true)

    /** Minutes between the alert and the start of the class; 0 alerts when it starts. */
    var upcomingClassMinutes: Int
        get() = prefs.getInt("pref_notifications_upcoming_class_minutes", 15)
        set(value) = prefs.edit().putInt("pref_notifications_upcoming_class_minutes", value).apply()

    /**
     * Zero uses the "when the class starts" text. Any other value, such as 15, fills the minutes
     * format.
     */
    val formattedMaximumMinutesToUpcomingClass: String
        get() = upcomingClassMinutes.let {
            if (it == 0) context.getString(R.string.settings_notifications_when_class_starts)
            else context.getString(R.string.settings_notifications_minutes_to_upcoming_class_format, it)
        }

    /**
     * Days are stored as numbers 1 (Monday) to 7. Entries that are non-numeric or out of range are
     * dropped. With nothing saved, all seven days count, but a saved set with no valid entries
     * yields no days.
     */
    val daysOfWeek: Set<DayOfWeek>
        get() = prefs.getStringSet("pref_notifications_days_of_week", null)
            ?.mapNotNull { it.toIntOrNull()?.takeIf { v -> v in 1..7 }?.let(DayOfWeek::of) }?.toSet()
            ?: DayOfWeek.entries.toSet()

    fun setDaysOfWeek(days: Set<DayOfWeek>) {
        prefs.edit().putStringSet("pref_notifications_days_of_week", days.map { it.value.toString() }.toSet()).apply()
    }

    /** Times of day of the agenda digest, stored as LocalTime.toString(). */
    val timesOfDay: Set<LocalTime>
        get() = prefs.getStringSet("pref_notifications_times_of_day", null)
            ?.mapNotNull { runCatching { LocalTime.parse(it) }.getOrNull() }?.toSet()
            ?: defaultTimesOfDay()

    /**
     * Each time is stored as LocalTime.toString, such as "17:00". The getter parses it back and
     * drops entries that fail.
     */
    fun setTimesOfDay(times: Set<LocalTime>) {
        prefs.edit().putStringSet("pref_notifications_times_of_day", times.map { it.toString() }.toSet()).apply()
    }

    /**
     * Sorted earliest first and formatted in the short localized style of the JVM default locale.
     */
    val formattedTimesOfDay: String
        get() = timesOfDay.sorted()
            .joinToString(", ") { DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(it) }

    companion object {
        /**
         * Lets Java callers write NotificationPrefs.defaultTimesOfDay(). The default is the single
         * time 17:00.
         */
        @JvmStatic
        fun defaultTimesOfDay(): Set<LocalTime> = setOf(LocalTime.of(17, 0))
    }
}
