/*
 * Exposes timetable settings kept in the app's SharedPreferences. Each setting is offered as a
 * preference-backed LiveData for observers, and some also have a synchronous getter that reads the
 * same key. The setters write those keys through edit. Stored strings and ints are turned back
 * into LocalTime, RotationSchedule or TimetableLayout, with a default used when the stored value
 * cannot be read. The class also follows the selected planner to its timetables and holds a
 * collaborative-timetable flag taken from remote config.
 */
package app.viewmodel

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import android.util.SparseArray
import androidx.annotation.StringRes
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import app.livedata.BooleanPreference
import app.livedata.IntPreference
import app.livedata.StringPreference
import app.repository.CollaborativeRepository
import app.repository.PlannerRepository
import app.repository.TimetableRepository
import settings.AppSettings
import settings.AppSettings.RotationSchedule
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Timetable
import java.time.LocalTime
import java.time.format.DateTimeParseException

class TimetableSettingsViewModel(
    application: Application,
    plannerRepository: PlannerRepository,
    private val timetableRepository: TimetableRepository,
    collaborativeTimetableRepository: CollaborativeRepository
) : AndroidViewModel(application) {
    private val preferences: SharedPreferences = AppSettings.getPreferences(application)

    private val defaultStartTimePref = StringPreference(
        preferences, "timetable_default_start_time",
        AppSettings.defaultStartTime().toString()
    )

    /**
     * Each read of this property builds a new mapped LiveData, and stored text that does not parse
     * gives AppSettings.defaultStartTime().
     */
    val defaultStartTimeLive: LiveData<LocalTime>
        get() = defaultStartTimePref.map { this.parseStartTime(it) }

    /**
     * Reads the key directly rather than through the LiveData; setDefaultStartTime stores
     * LocalTime.toString(), for example 08:30, which parses back to the same time.
     */
    val defaultStartTime: LocalTime
        get() = try {
            LocalTime.parse(
                preferences.getString("timetable_default_start_time", "")
            )
        } catch (e: DateTimeParseException) {
            AppSettings.defaultStartTime()
        }

    private fun parseStartTime(value: String): LocalTime =
        try {
            LocalTime.parse(value)
        } catch (e: DateTimeParseException) {
            AppSettings.defaultStartTime()
        }

    private val defaultDurationPref = IntPreference(
        preferences, "timetable_default_duration", 60
    )

    val defaultDurationLive: LiveData<Int> = defaultDurationPref

    /**
     * Gives the duration in minutes, 60 when the key has never been written; it uses the same key
     * as defaultDurationPref and setDefaultDuration.
     */
    val defaultDuration: Int
        get() = preferences.getInt("timetable_default_duration", 60)

    private val rotationSchedulePref = StringPreference(
        preferences, "timetable_rotation_schedule",
        "numbered"
    )

    val rotationScheduleLive: LiveData<RotationSchedule?> =
        rotationSchedulePref.map { this.loadRotationSchedule(it) }

    val rotationSchedule: RotationSchedule?
        get() = loadRotationSchedule(
            preferences.getString(
                "timetable_rotation_schedule",
                "numbered"
            ) ?: ""
        )

    // Reads the stored preference directly instead of the passed value
    private fun loadRotationSchedule(value: String): RotationSchedule {
        // A stored string that fromValue does not recognise gives null, so
        // RotationSchedule.getDefault() is returned; setRotationSchedule stores schedule.value,
        // which is what fromValue reads back.
        val schedule = RotationSchedule.fromValue(
            preferences.getString(
                "timetable_rotation_schedule", "numbered"
            ) ?: ""
        )
        return if (schedule != null) schedule else RotationSchedule.getDefault()
    }

    /**
     * Stores TimetableLayout.value, and the default is WEEK's value of 1.
     */
    private val layoutModePref = IntPreference(
        preferences, "timetable_mode",
        TimetableLayout.getDefault().value
    )

    /**
     * For example, a stored 0 gives DAY and 1 gives WEEK, while any other int falls back to WEEK
     * through layoutFromValue.
     */
    val layoutLive: LiveData<TimetableLayout?>
        get() = layoutModePref.map { value: Int -> this.layoutFromValue(value) }

    /**
     * Starts as false and is changed only by applyRemoteConfig.
     */
    private val collaborativeAllowed = MutableLiveData(false)

    private val startOfWeekPref = IntPreference(
        preferences, "calendar_start_of_week", 0
    )

    val startOfWeekLive: LiveData<Int> = startOfWeekPref

    private val showLocationPref = BooleanPreference(
        preferences, "timetable_show_location", true
    )

    val showLocationLive: LiveData<Boolean> = showLocationPref

    private val saturdayEnabledPref = BooleanPreference(
        preferences, "saturdayEnabled", true
    )

    val saturdayEnabledLive: LiveData<Boolean> = saturdayEnabledPref

    private val sundayEnabledPref = BooleanPreference(
        preferences, "sundayEnabled", true
    )

    val sundayEnabledLive: LiveData<Boolean> = sundayEnabledPref

    /**
     * Each change of the selected planner id swaps the source to that planner's timetables.
     */
    private val plannerTimetableLive = plannerRepository.selectedPlannerPref
        .switchMap { this.plannerTimetable(it) }

    val plannerTimetable
        get() = plannerTimetableLive

    val collaborativeTimetables = collaborativeTimetableRepository.timetables

    val timetableLive: StringPreference = timetableRepository.getSelectedTimetableIdPref()

    private fun plannerTimetable(plannerId: String): LiveData<List<Timetable>> {
        return timetableRepository.getTimetablesLiveData(plannerId)
    }

    private fun layoutFromValue(value: Int): TimetableLayout {
        return TimetableLayout.lookup.fromValue(value) ?: TimetableLayout.lookup.getDefault()
    }

    /**
     * Any exception while reading or converting the remote value is logged, and the flag keeps its
     * previous value.
     */
    fun applyRemoteConfig(remoteConfig: FirebaseRemoteConfig) {
        try {
            val allowCollaborativeTimetable = remoteConfig.getValue("allowCollaborativeTimetables")
            collaborativeAllowed.setValue(allowCollaborativeTimetable.asBoolean())
        } catch (e: Exception) {
            Log.e("BillingDialogVM", "Could not parse allowCollaborativeTimetables.", e)
        }
    }

    /**
     * Like the other setters, this writes through core-ktx edit, which applies the change
     * asynchronously by default instead of waiting for the disk write.
     */
    fun setDefaultDuration(durationInMinutes: Int) {
        preferences.edit {
            putInt(
                "timetable_default_duration",
                durationInMinutes
            )
        }
    }

    fun setDefaultStartTime(startTime: LocalTime) {
        preferences.edit {
            putString(
                "timetable_default_start_time",
                startTime.toString()
            )
        }
    }

    /**
     * Writes the same key that startOfWeekPref reads, which has a default of 0.
     */
    fun setStartOfWeek(startOfWeek: Int) {
        preferences.edit { putInt("calendar_start_of_week", startOfWeek) }
    }

    fun setLayout(layout: TimetableLayout) {
        preferences.edit { putInt("timetable_mode", layout.value) }
    }

    fun setShowLocation(shouldShow: Boolean) {
        preferences.edit { putBoolean("timetable_show_location", shouldShow) }
    }

    fun setSaturdayEnabled(shouldShow: Boolean) {
        preferences.edit { putBoolean("saturdayEnabled", shouldShow) }
    }

    fun setSundayEnabled(shouldShow: Boolean) {
        preferences.edit { putBoolean("sundayEnabled", shouldShow) }
    }

    fun setRotationSchedule(schedule: RotationSchedule) {
        preferences.edit { putString("timetable_rotation_schedule", schedule.value) }
    }

    /**
     * value is the int stored under timetable_mode, so renumbering the entries would change how
     * stored settings are read back.
     */
    enum class TimetableLayout(val value: Int, @field:StringRes @param:StringRes val labelRes: Int) {
        DAY(0, R.string.timetable_layout_daily),
        WEEK(1, R.string.timetable_layout_weekly);

        companion object lookup {
            /**
             * Filled once from all entries when the companion initialises; fromValue returns null
             * for any int that no entry uses.
             */
            private val layoutsById = SparseArray<TimetableLayout?>()

            init {
                for (layout in entries) {
                    layoutsById.put(layout.value, layout)
                }
            }

            fun getDefault(): TimetableLayout {
                return TimetableLayout.WEEK
            }

            fun fromValue(value: Int): TimetableLayout? {
                return layoutsById.get(value)
            }
        }
    }
}
