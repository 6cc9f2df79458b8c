/*
 * Collects timetable setup choices in LiveData fields, then builds and stores one timetable from
 * them. Setters and the weekly, biweekly and shift presets write the individual fields.
 * typeAndCount and schedule combine several fields for observers, and schedule also follows the
 * selected planner's holidays. saveTimetable reads the current values, keeps only the fields the
 * chosen type needs, and creates a Timetable with a random UUID. It stores the timetable
 * collaboratively or locally and then selects it. setCollaborative must be called before saving to
 * pick the store. loadCollaborativeTimetable yields an invitation only after a collaborative save
 * has succeeded.
 */
package app.viewmodel

import android.app.Application
import android.graphics.Color
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import app.livedata.LiveDataCombiner
import app.repository.CollaborativeRepository
import app.repository.HolidayRepository
import app.repository.PlannerRepository
import app.repository.TimetableRepository
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Timetable
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID

class TimetableSetupViewModel(
        application: Application,
        private val plannerRepository: PlannerRepository,
        private val timetableRepository: TimetableRepository,
        private val collaborativeTimetableRepository: CollaborativeRepository,
        private val holidayRepository: HolidayRepository
) : AndroidViewModel(application) {

    companion object {
        const val MAX_SLOTS = 8
    }

    private val selectedPlannerId = plannerRepository.selectedPlannerPref
    /**
     * Re-queries holidays whenever the selected planner id changes; the result feeds only the
     * schedule combination.
     */
    private val holidays =
            selectedPlannerId.switchMap { holidayRepository.getPlannerHolidaysLiveData(it) }

    /**
     * Every saved timetable gets this resource text as its title, because nothing in the class
     * reassigns it.
     */
    private var title = application.getString(R.string.drawer_timetable)
    /**
     * Starts as the primary theme colour; saveTimetable falls back to dark grey only if the value
     * is null.
     */
    private var color = MutableLiveData<Int>(ContextCompat.getColor(application, R.color.colorPrimary))
    private val type = MutableLiveData<Timetable.Type>(Timetable.Type.getDefault())
    private val repeatInterval = MutableLiveData(1)
    /**
     * Captured once at construction, so the default start dates and the save fallbacks use the day
     * the view model was created, not the day of saving.
     */
    private val today = LocalDate.now()
    private val startDate = MutableLiveData(today)
    private val startOffset = MutableLiveData(0)
    private val typeAndCount =
            LiveDataCombiner.combineTwo(
                    type,
                    repeatInterval,
                    ::createTypeAndCount
            )

    /**
     * Its inputs are passed through unchecked, so observers may receive nulls, for example before
     * the holidays query has delivered.
     */
    private val schedule =
            LiveDataCombiner.combineFour(
                    startDate,
                    repeatInterval,
                    startOffset,
                    holidays,
                    ::createSchedule
            )

    private val timeFormat = MutableLiveData(Timetable.DurationUnit.HOUR)
    private val startHour = MutableLiveData(12)

    private val shiftLength = MutableLiveData(6)
    private val shiftStartDate = MutableLiveData(today)
    private val days = MutableLiveData(Timetable.defaultDays())

    /**
     * Chooses the store in saveTimetable and defaults to local storage.
     */
    private var collaborative = false
    /**
     * Set only by a collaborative save, and read by loadCollaborativeTimetable to create an
     * invitation.
     */
    private var timetableId: String? = null

    suspend fun loadSelectedPlanner(): Planner? = plannerRepository.getSelectedPlanner()

    /**
     * Stays null until both values are set. For example, WEEKLY with interval 2 gives
     * SchedulingWithNumberOfWeeks(WEEKLY, 2).
     */
    private fun createTypeAndCount(type: Timetable.Type?, count: Int?) =
            if (type != null && count != null) SchedulingWithNumberOfWeeks(type, count) else null

    /**
     * Unlike createTypeAndCount, this never yields null as a whole and wraps missing values as
     * they are.
     */
    private fun createSchedule(
        date: LocalDate?,
        numberOfWeeks: Int?,
        startWeek: Int?,
        holidays: List<Holiday>?
    ) = StartWeekDateWithNumberOfWeeksAndStartWeek(date, numberOfWeeks, startWeek, holidays)

    fun getStartHour(): LiveData<Int> = startHour
    fun getRepeatInterval(): LiveData<Int> = repeatInterval
    fun getType(): LiveData<Timetable.Type> = type

    fun getTypeAndCount() = typeAndCount

    fun getDays(): LiveData<List<DayOfWeek>> = days
    fun getShiftLength(): LiveData<Int> = shiftLength
    fun getShiftStartDate(): LiveData<LocalDate> = shiftStartDate
    fun getStartOffset(): LiveData<Int> = startOffset
    fun getSchedule() = schedule

    fun getTimeFormat(): LiveData<Timetable.DurationUnit> = timeFormat

    fun isCollaborative() = collaborative
    fun setCollaborative(x: Boolean) {
        collaborative = x
    }

    fun setStartHour(i: Int) {
        startHour.value = i
    }

    /**
     * After this call typeAndCount's inputs are WEEKLY and 2, and the offset is reset to the first
     * week.
     */
    fun applyBiweeklyDefaults() {
        type.value = Timetable.Type.WEEKLY
        repeatInterval.value = 2
        startOffset.value = 0
    }

    fun setRepeatInterval(i: Int) {
        repeatInterval.value = i
    }

    /**
     * Stored in DayOfWeek order, so [FRIDAY, MONDAY] becomes [MONDAY, FRIDAY].
     */
    fun setDays(days: List<DayOfWeek>) {
        this.days.value = days.sorted()
    }

    fun setShiftLength(i: Int) {
        shiftLength.value = i
    }

    fun selectShiftType() {
        type.value = Timetable.Type.SHIFT
    }

    fun setShiftStartDate(startDay: LocalDate) {
        this.shiftStartDate.value = startDay
    }

    fun applyWeeklyDefaults() {
        type.value = Timetable.Type.WEEKLY
        repeatInterval.value = 1
        startOffset.value = 0
    }

    fun setStartOffset(i: Int) {
        startOffset.value = i
    }

    fun setTimeFormat(timeFormat: Timetable.DurationUnit) {
        this.timeFormat.value = timeFormat
    }

    /**
     * Returns false if the planner, any required value or the store fails; true only after the
     * timetable is stored and selected.
     */
    suspend fun saveTimetable(): Boolean {
        val planner = loadSelectedPlanner() ?: return false
        val type = type.value ?: return false
        val timeFormat = timeFormat.value ?: return false
        val startHour = startHour.value ?: return false
        val color = color.value ?: Color.DKGRAY

        // Values not used by the selected type keep these defaults
        var repeatInterval = 1
        var startDate = today
        var startOffset = 0

        var shiftLength = 6
        var shiftStartDate = today
        var includedDays = Timetable.defaultDays().map { it.value }

        // Any missing value for the chosen type aborts the save with false before a Timetable is
        // built.
        when (type) {
            Timetable.Type.WEEKLY -> {
                repeatInterval = this.repeatInterval.value ?: return  false
                startDate = this.startDate.value ?: return  false
                startOffset = this.startOffset.value ?: return  false
            }
            Timetable.Type.SHIFT -> {
                shiftLength = this.shiftLength.value ?: return  false
                shiftStartDate = this.shiftStartDate.value ?: return  false
                // Days are stored by their ISO numbers, so [MONDAY, WEDNESDAY] becomes [1, 3].
                includedDays = this.days.value?.map { it.value } ?: return  false
            }
        }

        try {
            // The start hour is raised to at least 1, so a chosen 0 is saved as 1; the creation
            // time is the moment of saving.
            val newTimetable = Timetable(
                    UUID.randomUUID().toString(),
                    planner,
                    title,
                    color,
                    timeFormat,
                    startHour.coerceAtLeast(1),
                    LocalDateTime.now(),
                    type,
                    null,
                    null,
                    repeatInterval,
                    startDate,
                    startOffset,
                    emptyMap(),
                    shiftLength,
                    shiftStartDate,
                    includedDays
            )

            // A null id from the collaborative insert counts as failure, and nothing is selected.
            if (collaborative) {
                timetableId =
                    collaborativeTimetableRepository.insertTimetable(CollaborativeTimetable(newTimetable))
                if (timetableId == null) {
                    return false
                }
            } else {
                // A null result from the local save counts as failure, and nothing is selected.
                if (timetableRepository.saveTimetable(newTimetable) == null) {
                    return false
                }
            }
            // The new timetable becomes the selected one.
            timetableRepository.setSelectedTimetableId(timetableId ?: newTimetable.id)
        } catch (e: Exception) {
            // Any exception from building, storing or selecting is logged and reported as false.
            Log.e("TimetableSetupActivity", "Failed to insert timetable", e)
            return false
        }

        return true
    }

    /**
     * Returns null when no collaborative save has set timetableId; otherwise returns whatever
     * createInvitation returns for that id.
     */
    suspend fun loadCollaborativeTimetable(): String? {
        return timetableId?.let {
            collaborativeTimetableRepository.createInvitation(
                    it
            )
        }
    }
}
