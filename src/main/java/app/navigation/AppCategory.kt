package app.navigation

import android.content.Context
import android.preference.PreferenceManager
import androidx.annotation.StringRes
import zalbevik.android.gradehelper.R

/**
 * The top-level categories of the main screen. [id] is what the default-tab preference stores,
 * [key] what the "k_override_identifier" extra of notifications and widgets carries.
 */
enum class AppCategory(val id: Int, val key: String, @StringRes val labelRes: Int) {
    NONE(-1, "none", R.string.app_name),
    HOME(0, "home", R.string.drawer_home),
    AGENDA(1, "agenda", R.string.drawer_homework),
    CALENDAR(2, "calendar", R.string.drawer_calendar),
    TIMETABLE(3, "timetable", R.string.drawer_timetable),
    GRADES(4, "grades", R.string.drawer_grades),
    SUBJECTS(5, "subjects", R.string.drawer_subjects),
    ATTENDANCE(6, "attendance", R.string.drawer_attendance),
    TEACHERS(7, "teachers", R.string.drawer_teachers);

    /** The widgets' name for [key]. */
    val identifier: String get() = key

    companion object {
        fun fromId(id: Int): AppCategory = entries.firstOrNull { it.id == id } ?: NONE

        fun fromKey(key: String?): AppCategory = entries.firstOrNull { it.key == key } ?: NONE

        /** The default tab chosen in the general settings, NONE when none was saved. */
        fun fromPreference(context: Context): AppCategory = fromId(
            PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("pref_default_navigation_identifier", NONE.id)
        )
    }
}
