package settings

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.StringRes
import zalbevik.android.gradehelper.R
import java.time.LocalTime

/**
 * The app's one preference file (the one the settings screens write) and the defaults its
 * readers fall back on.
 */
object AppSettings {

    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(
            context.packageName + "_preferences", Context.MODE_PRIVATE
        )

    /** Start time of a new lesson while "timetable_default_start_time" holds none. */
    @JvmStatic
    fun defaultStartTime(): LocalTime = LocalTime.of(8, 0)

    /** How rotating timetables name their days, stored under "timetable_rotation_schedule". */
    enum class RotationSchedule(val value: String, @StringRes val labelRes: Int) {
        NUMBERED("numbered", R.string.settings_timetable_rotation_schedule_numbered),
        LETTERED("lettered", R.string.settings_timetable_rotation_schedule_lettered);


        companion object {
            @JvmStatic
            fun fromValue(value: String?): RotationSchedule? = entries.firstOrNull { it.value == value }

            @JvmStatic
            fun getDefault(): RotationSchedule = NUMBERED
        }
    }
}
