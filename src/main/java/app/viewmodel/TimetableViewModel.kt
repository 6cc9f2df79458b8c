/*
 * Holds the editable state of one timetable. loadTimetable looks the timetable up in the selected
 * planner's local repository first and the collaborative repository second, stores it in timetable
 * and copies each field into its own MutableLiveData. The setters change only these copies;
 * nothing reaches storage until saveTimetable writes the relevant fields back onto the loaded
 * object and hands it to the repository that matches its class. The other suspend calls read the
 * loaded timetable's id, so loadTimetable must finish first, or they return false or an ApiError,
 * or do nothing.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import api.errors.ApiError
import app.livedata.LiveDataCombiner
import app.repository.CollaborativeRepository
import app.repository.HolidayRepository
import app.repository.PlannerRepository
import app.repository.TimetableRepository
import app.timetable.TimetableUtils
import zalbevik.android.gradehelper.data.disk.db.FirebaseUserDatabase
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Timetable
import java.time.DateTimeException
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.Job
import member.MemberInfo
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

class TimetableViewModel(
    application: Application,
    private val plannerRepository: PlannerRepository,
    private val timetableRepository: TimetableRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository,
    private val holidayRepository: HolidayRepository
) : AndroidViewModel(application) {
    /**
     * Local user table; syncCollaborators fills it and timetableFlow observes it.
     */
    private val collaborativeSource = FirebaseUserDatabase.getInstance(application).userDao()
    private val plannerIdLiveData = plannerRepository.selectedPlannerPref
    /**
     * Switches to the holiday LiveData of whichever planner id is currently selected, dropping the
     * previous planner's source.
     */
    private val plannerLiveData = plannerIdLiveData.switchMap { holidaysFor(it) }

    private val timetable = MutableLiveData<Timetable>()
    private val timetableName = MutableLiveData<String>()
    private val periodsPerDay = MutableLiveData<Int>()
    private val timetableType = MutableLiveData<Timetable.Type>()
    private val hourDuration = MutableLiveData<Timetable.DurationUnit>()
    private val startDate = MutableLiveData<LocalDate>()
    private val selectedDate = MutableLiveData<LocalDate>()
    private val weeksCount = MutableLiveData<Int>()
    private val referenceDate = MutableLiveData<LocalDate>()
    private val currentWeekIndex = MutableLiveData<Int>()
    private val weekNames = MutableLiveData<Map<Int, String>>()
    private val shiftLength = MutableLiveData<Int>()
    private val shiftStartDay = MutableLiveData<LocalDate>()
    private val daysOfWeek = MutableLiveData<List<DayOfWeek>>()
    private val periodLength = MutableLiveData<Int>()
    private val color = MutableLiveData<Int>()
    private val endDate = MutableLiveData<LocalDate?>()
    /**
     * Joins the week-numbering inputs and the planner's holidays into one UI state object, built
     * by LiveDataCombiner.
     */
    private val timetableUiState = LiveDataCombiner.combineFour(
        referenceDate,
        weeksCount,
        currentWeekIndex,
        plannerLiveData
    ) { date, weeks, index, holidays ->
        StartWeekDateWithNumberOfWeeksAndStartWeek(date, weeks, index, holidays)
    }

    /**
     * Maps every locally stored user to uid -> MemberInfo(displayName, email), so collaborator
     * uids can be resolved to names.
     */
    val timetableFlow = collaborativeSource.observeAll().map { users ->
        users.associate { it.uid to MemberInfo(it.displayName, it.email) }
    }
    /**
     * transformLatest cancels the observation of the previous timetable whenever timetable gets a
     * new value, so only the current id's collaborators are emitted; a null collaborative
     * timetable yields null.
     */
    val collaboratorsFlow = timetable.asFlow().transformLatest { selected ->
        collaborativeTimetableRepository.observeTimetable(selected.id)
            .let { emitAll(it) }
    }.map { collaborativeTimetable ->
        collaborativeTimetable?.collaborators
    }

    val timetableLiveDataByName: LiveData<Timetable>
        get() = timetable
    val timetableNameLiveData: LiveData<String>
        get() = timetableName
    /**
     * Backed by periodsPerDay, the same field setPeriodsPerDay writes.
     */
    val hourDurationLiveData: LiveData<Int>
        get() = periodsPerDay
    val timeModeLiveData: LiveData<Timetable.DurationUnit>
        get() = hourDuration
    val periodLiveData: LiveData<Int>
        get() = periodLength
    /**
     * Backed by shiftStartDay, the same source as startDayLiveData.
     */
    val periodLengthLiveData: LiveData<LocalDate>
        get() = shiftStartDay
    val weekNamesLiveData: LiveData<Map<Int, String>>
        get() = weekNames
    val weeksCountLiveData: LiveData<Int>
        get() = weeksCount
    val shiftLengthLiveData: LiveData<Int>
        get() = shiftLength
    val typeLiveData: LiveData<Timetable.Type>
        get() = timetableType
    val startDayLiveData: LiveData<LocalDate>
        get() = shiftStartDay
    /** The end date (the commit screen's end-date row). */
    val shiftStartDayLiveData: LiveData<LocalDate?>
        get() = endDate
    val daysOfWeekLiveData: LiveData<List<DayOfWeek>>
        get() = daysOfWeek
    /**
     * Backed by startDate, not selectedDate.
     */
    val selectedDateLiveData: LiveData<LocalDate>
        get() = startDate
    /**
     * The getter builds a new mapped LiveData on each access; it is true only while the loaded
     * timetable is a CollaborativeTimetable.
     */
    val unusedTimetablesLiveData: LiveData<Boolean>
        get() = timetable.map { it.isCollaborative() }
    /**
     * Backed by color.
     */
    val hourDurationLiveDataAlt: LiveData<Int>
        get() = color
    val timetableUiStateLiveData: LiveData<StartWeekDateWithNumberOfWeeksAndStartWeek>
        get() = timetableUiState

    /**
     * A null receiver is not a CollaborativeTimetable, so it gives false.
     */
    private fun Timetable?.isCollaborative(): Boolean {
        return this is CollaborativeTimetable
    }

    private fun holidaysFor(plannerId: String) =
        holidayRepository.getPlannerHolidaysLiveData(plannerId)

    /**
     * Copies every field unconditionally, whatever the timetable's type; saveTimetable later
     * writes back only the type-specific ones.
     */
    private fun applyTimetable(timetable: Timetable) {
        timetableName.value = timetable.name
        periodsPerDay.value = timetable.periodsPerDay
        timetableType.value = timetable.type
        hourDuration.value = timetable.durationUnit
        startDate.value = timetable.startDate
        selectedDate.value = timetable.selectedDate
        weeksCount.value = timetable.weeksCount
        referenceDate.value = timetable.referenceDate
        currentWeekIndex.value = timetable.currentWeekIndex
        weekNames.value = timetable.weekNames
        shiftLength.value = timetable.shiftLength
        shiftStartDay.value = timetable.shiftStartDay
        daysOfWeek.value = timetable.daysOfWeek
            .map {
                try {
                    // DayOfWeek.of throws DateTimeException outside 1..7; such values are logged
                    // and dropped, so [1, 8, 3] becomes [MONDAY, WEDNESDAY].
                    DayOfWeek.of(it)
                } catch (e: DateTimeException) {
                    e.printStackTrace()
                    null
                }
            }
            .filterNotNull()
            .let { ArrayList(it) }
        periodLength.value = timetable.periodLength
        color.value = timetable.color
        endDate.value = timetable.endDate
    }

    /**
     * Fetches and stores only the members whose uids are not yet in the local user table, so
     * repeated loads do not refetch known users.
     */
    private suspend fun syncCollaborators(timetable: CollaborativeTimetable) {
        val collaborators = collaborativeSource.getAll()
            .map { it.uid }
        val unsynchronizedUserUids = timetable.collaborators
            .keys
            .filterNot(collaborators::contains)
        // If every collaborator is already stored, the uid list is empty and the result is still
        // passed to insertAll.
        collaborativeTimetableRepository.fetchMembers(
            timetable.id,
            unsynchronizedUserUids
        ).let { collaborativeSource.insertAll(it) }
    }

    /**
     * Runs on viewModelScope, so the job is cancelled with the ViewModel; without a selected
     * planner nothing is loaded.
     */
    fun loadTimetable(timetableId: String): Job = viewModelScope.launch {
        val planner = plannerRepository.getSelectedPlanner() ?: return@launch
        val databaseTimetable = timetableRepository.findTimetable(planner.id, timetableId)
        val collaborativeTimetable = collaborativeTimetableRepository.findTimetable(timetableId)
        // Both repositories are queried, but a local match wins over a collaborative one with the
        // same id.
        val selectedTimetable = databaseTimetable ?: collaborativeTimetable
        selectedTimetable?.also {
            timetable.value = it
            applyTimetable(it)
            (it as? CollaborativeTimetable)?.let {
                syncCollaborators(it)
            }
        }
    }

    suspend fun leaveTimetable(): Any? {
        // Checks in order: a loaded timetable, a non-null id, and a collaborative record for that
        // id; the first that fails returns ERROR_TIMETABLE_NOT_FOUND.
        val timetable = this.timetable.value ?: return ApiError.ERROR_TIMETABLE_NOT_FOUND
        val timetableUid = timetable.id ?: return ApiError.ERROR_TIMETABLE_NOT_FOUND
        collaborativeTimetableRepository.findTimetable(timetableUid)
            ?: return ApiError.ERROR_TIMETABLE_NOT_FOUND
        // Otherwise returns whatever quitTimetable returns.
        return collaborativeTimetableRepository.quitTimetable(timetableUid)
    }

    fun setPeriodsPerDay(hours: Int) {
        periodsPerDay.value = hours
    }

    /**
     * Scans forward from today's week, up to 520 weeks, for the first week whose computed index
     * equals weekIndex, then moves currentWeekIndex forward by the number of earlier weeks whose
     * index was within range. Example: count 2, currentIndex 1, weekIndex 1; week 0 computes 0, so
     * accumulatedWeeks becomes 1; week 1 computes 1 and matches, giving (1 + 1) % 2 = 0.
     */
    suspend fun findFreeSlot(weekIndex: Int) {
        val count = weeksCount.value
        val refDate = referenceDate.value
        val currentIndex = currentWeekIndex.value
        val plannerId = plannerIdLiveData.value
        if (count == null || refDate == null || currentIndex == null || plannerId == null) return
        // An index outside 0 until count can never match, so the scan is skipped.
        if (weekIndex < 0 || weekIndex >= count) return
        val holidays = holidayRepository.getHolidaysForPlanner(plannerId)
        val startOfWeek = TimetableUtils.getStartOfWeek(getApplication<Application>())
        val today = LocalDate.now()
        val maxWeeksToScan = 520L
        var accumulatedWeeks = 0
        // Walks forward week by week until a week maps to the requested index
        for (i in 0 until maxWeeksToScan) {
            val date = today.plusWeeks(i)
            val calculatedIndex = TimetableUtils.computeWeekIndex(
                date,
                refDate,
                currentIndex,
                count,
                startOfWeek,
                holidays
            )
            if (calculatedIndex == weekIndex) {
                currentWeekIndex.value = (currentIndex + accumulatedWeeks) % count
                break
            }
            // Weeks whose computed index falls outside 0 until count are not counted towards the
            // shift.
            accumulatedWeeks += if (calculatedIndex in 0 until count) 1 else 0
        }
    }

    fun setSelectedDate(selectedDate: LocalDate?) {
        this.selectedDate.value = selectedDate
    }

    fun setPeriodLength(length: Int) {
        periodLength.value = length
    }

    fun setWeeksCount(weeks: Int) {
        weeksCount.value = weeks
    }

    fun setDaysOfWeek(daysOfWeek: List<DayOfWeek>) {
        // Stores a copy, so later changes to the caller's list do not reach this LiveData.
        this.daysOfWeek.value = ArrayList(daysOfWeek)
    }

    fun setShiftLength(length: Int) {
        shiftLength.value = length
    }

    fun setShiftStartDay(startDay: LocalDate) {
        shiftStartDay.value = startDay
    }

    fun setStartDate(startDate: LocalDate?) {
        this.startDate.value = startDate
    }

    fun setEndDate(endDate: LocalDate?) {
        this.endDate.value = endDate
    }

    fun setColor(color: Int) {
        this.color.value = color
    }

    fun setWeekNames(weekNamesByIndexOfWeek: Map<Int, String>) {
        // toMap copies the map for the same reason.
        weekNames.value = weekNamesByIndexOfWeek.toMap()
    }

    /**
     * Returns false when no timetable is loaded or the name is null or blank. Only fields belonging
     * to the timetable's type and duration unit are written back.
     */
    suspend fun saveTimetable(name: String?): Boolean {
        val timetable = this.timetable.value ?: return false
        if (name.isNullOrBlank()) return false
        // color, endDate, periodsPerDay, startDate and selectedDate are written for every type;
        // endDate, startDate and selectedDate are written even when null, clearing the stored
        // values.
        timetable.name = name
        color.value?.let { timetable.color = it }
        timetable.endDate = endDate.value
        periodsPerDay.value?.let { timetable.periodsPerDay = it }
        timetable.startDate = startDate.value
        timetable.selectedDate = selectedDate.value
        // The branch follows the loaded timetable's type, not timetableType, so fields edited for
        // the other type are not saved.
        when (timetable.type) {
            Timetable.Type.WEEKLY -> {
                weeksCount.value?.let { timetable.weeksCount = it }
                currentWeekIndex.value?.let { timetable.currentWeekIndex = it }
                weekNames.value?.let { names ->
                    val filteredNames = names
                        .filterKeys { key -> key in 0 until timetable.weeksCount }
                    timetable.weekNames = filteredNames
                }
            }

            Timetable.Type.SHIFT -> {
                shiftLength.value?.let { timetable.shiftLength = it }
                shiftStartDay.value?.let { timetable.shiftStartDay = it }
                daysOfWeek.value?.let { days ->
                    timetable.daysOfWeek = days.map(DayOfWeek::getValue)
                }
            }
        }
        // HOUR has no extra field; only PERIOD saves periodLength.
        when (timetable.durationUnit) {
            Timetable.DurationUnit.HOUR -> Unit
            Timetable.DurationUnit.PERIOD -> {
                periodLength.value?.let { timetable.periodLength = it }
            }
        }
        // Returns the chosen repository's update result.
        return if (timetable is CollaborativeTimetable) {
            collaborativeTimetableRepository.updateTimetable(timetable)
        } else {
            timetableRepository.updateTimetable(timetable)
        }
    }

    /**
     * Replaces timetable with a fresh copy from storage without calling applyTimetable, so the
     * edited LiveData fields keep their values; if neither repository finds it, timetable is left
     * unchanged.
     */
    suspend fun assignTimetableToPlanner() {
        val plannerId = plannerRepository.getSelectedPlanner()?.id ?: return
        val timetableId = timetable.value?.id ?: return
        val databaseTimetable = timetableRepository.findTimetable(plannerId, timetableId)
        val collaborativeTimetable = collaborativeTimetableRepository.findTimetable(timetableId)
        val fetchedTimetable = databaseTimetable ?: collaborativeTimetable
        if (fetchedTimetable != null) timetable.value = fetchedTimetable
    }

    /**
     * Deletes the loaded timetable. A local match is deleted locally, returning null on success
     * and ERROR_UNKNOWN on failure; otherwise the collaborative copy is deleted and that call's
     * result is returned. No selected planner gives ERROR_UNKNOWN, and no loaded id or record
     * gives ERROR_TIMETABLE_NOT_FOUND.
     */
    suspend fun checkTimetableAvailability(): Any? {
        val plannerId = plannerRepository.getSelectedPlanner()?.id
            ?: return ApiError.ERROR_UNKNOWN
        val timetableUid = timetable.value?.id
            ?: return ApiError.ERROR_TIMETABLE_NOT_FOUND
        val foundTimetable = timetableRepository.findTimetable(plannerId, timetableUid)
        return if (foundTimetable == null) {
            val collaborativeTimetable = collaborativeTimetableRepository.findTimetable(timetableUid)
                ?: return ApiError.ERROR_TIMETABLE_NOT_FOUND
            collaborativeTimetable.id.let { collaborativeTimetableRepository.deleteTimetable(it) }
        } else {
            if (timetableRepository.deleteTimetable(foundTimetable)) null
            else ApiError.ERROR_UNKNOWN
        }
    }

    /**
     * Removes the member with this uid from the collaborative timetable; a null uid is an error.
     */
    suspend fun updateCollaborators(collaboratorUserUid: String?): Any? {
        // The timetable check comes first, so with no loaded timetable and a null uid the result
        // is ERROR_TIMETABLE_NOT_FOUND.
        val timetableUid = timetable.value?.id
            ?: return ApiError.ERROR_TIMETABLE_NOT_FOUND
        return collaborativeTimetableRepository
            .deleteMember(timetableUid, collaboratorUserUid ?: return ApiError.ERROR_UNKNOWN)
    }
}
