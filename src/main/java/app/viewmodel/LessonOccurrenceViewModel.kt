package app.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.livedata.LiveDataCombiner
import app.viewmodel.TimetableAndRecurringAndRecurringPattern as TimetableRecurrence
import app.livedata.toMinuteOfDay
import app.repository.CollaborativeRepository
import app.repository.PlannerRepository
import app.repository.TimetableRepository
import settings.AppSettings
import app.timetable.TimetableUtils
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.RecurringPattern
import zalbevik.android.gradehelper.realm.Timetable
import java.text.MessageFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeParseException
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Holds a single lesson occurrence being edited. After init there is always an occurrence, and the
 * updaters leave it unchanged when there is nothing to edit.
 */
class LessonOccurrenceViewModel(
    application: Application,
    private val plannerRepository: PlannerRepository,
    private val timetableRepository: TimetableRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository
) : AndroidViewModel(application) {

    companion object

    // Data sources
    private val preferences = AppSettings.getPreferences(application)

    private val _isLoading = MutableLiveData(false)
    private val _patternLabels = MutableLiveData<Map<RecurringPattern.Frequency, String>>()
    val patternLabels: LiveData<Map<RecurringPattern.Frequency, String>> = _patternLabels
    private val selectedPlannerId = plannerRepository.selectedPlannerPref
    private val selectedTimetableId = timetableRepository.getSelectedTimetableIdPref()
    // Planner and timetable info as LiveData
    private val plannerLive = selectedPlannerId.switchMap(::loadPlanner)
    // LiveDataCombiner is used to combine multiple LiveData sources into a single result.
    private val selection = LiveDataCombiner.combineTwo(plannerLive, selectedTimetableId, ::createSelection)
    // Loaded timetable info as LiveData
    private val timetableLive = selection.switchMap(::loadPlannerTimetable)
    private val collaborativeLive = selection.switchMap(::loadCollaborativeTimetable)

    // Editable model
    private val editedOccurrence = MutableLiveData<LessonOccurrence?>()
    // UI state as LiveData
    val occurrence: LiveData<LessonOccurrence?> = editedOccurrence
    /**
     * Whenever both sources have a value, the planner timetable wins.
     */
    private val timetableSource = LiveDataCombiner.combineTwo(timetableLive, collaborativeLive, ::pickTimetable)
    private val timetable: LiveData<Timetable?> = timetableSource
    fun getTimetable(): LiveData<Timetable?> = timetable
    // And one derived from the occurrence
    private val enabled = occurrence.map(::isEnabled)
    private val uiState = LiveDataCombiner.combineThree(timetableSource, enabled, occurrence, ::createUiState)
    fun getRepeatInfo(): LiveData<TimetableRecurrence?> = uiState

    private val startInfo = LiveDataCombiner.combineTwo(timetableSource, occurrence, ::createEndInfo)
    private val endInfo = LiveDataCombiner.combineTwo(timetableSource, occurrence, ::createStartInfo)
    private val patternInfo = LiveDataCombiner.combineTwo(timetableSource, occurrence, ::createPatternInfo)
    fun getStartInfo(): LiveData<TimeFormatAndTime> = startInfo
    fun getEndInfo(): LiveData<TimeFormatAndTime> = endInfo
    fun getPatternInfo() = patternInfo

    init {
        createNewOccurrence()

        // The labels are rebuilt every time the occurrence changes. Collection stops when
        // viewModelScope is cancelled.
        viewModelScope.launch {
            occurrence.map { patternRepeatOf(it) }.asFlow().collect { r ->
                _patternLabels.value = mapOf(
                    RecurringPattern.Frequency.DAILY to
                            MessageFormat.format(
                                application.getString(R.string.format_days),
                                r
                            ),
                    RecurringPattern.Frequency.WEEKLY to
                            MessageFormat.format(
                                application.getString(R.string.format_weeks),
                                r
                            ),
                    RecurringPattern.Frequency.MONTHLY to
                            MessageFormat.format(
                                application.getString(R.string.format_months),
                                r
                            ),
                    RecurringPattern.Frequency.YEARLY to
                            MessageFormat.format(
                                application.getString(R.string.format_years),
                                r
                            ),
                )
            }
        }
    }

    private inner class PlannerSelection(
        val planner: Planner?,
        val key: String?
    )
    
    private fun loadPlanner(plannerKey: String) : LiveData<Planner?> = plannerRepository.getPlannerLiveData(plannerKey)
    private fun createSelection(planner: Planner?, timetableKey: String?) : PlannerSelection = PlannerSelection(planner, timetableKey)

    /**
     * Loads a timetable associated with the given pair.
     *
     * This function returns a `LiveData` object that emits the timetable associated with the
     * given pair of planner and timetable keys.
     */
    private fun loadPlannerTimetable(combined: PlannerSelection) : LiveData<Timetable?>? {
        val plannerKey = combined.planner?.id
        val timetableKey = combined.key

        /**
         * Both the planner id and the timetable key are required here. The collaborative source
         * needs only the key, so without a planner only a collaborative timetable can be picked.
         */
        return if (plannerKey != null && timetableKey != null) {
            timetableRepository.getTimetableLiveData(plannerKey, timetableKey)
        } else null
    }

    /**
     * Loads a collaborative timetable associated with the given pair.
     *
     * This function returns a `LiveData` object that emits the collaborative timetable associated with the
     * given timetable key.
     */
    private fun loadCollaborativeTimetable(combined: PlannerSelection) : LiveData<CollaborativeTimetable?>? {
        val timetableKey = combined.key

        return if (timetableKey != null) {
            collaborativeTimetableRepository.observeTimetable(timetableKey).asLiveData()
        } else null
    }

    /**
     * Prefers the planner's timetable over the collaborative one.
     */
    private fun pickTimetable(
        plannerTimetable: Timetable?,
        collabTimetable: CollaborativeTimetable?
    ) : Timetable? = plannerTimetable ?: collabTimetable

    private fun createUiState(
        timetable: Timetable?,
        edited: Boolean?,
        occurrence: LessonOccurrence?
    ) : TimetableRecurrence? {
        // The state stays null until both a timetable and the enabled flag are available.
        return if (timetable != null && edited != null)
             TimetableRecurrence(timetable, edited, occurrence?.pattern)
        else null
    }

    /**
     * Requires a non-null occurrence. The init block sets one before anything observes, and no
     * updater ever sets null.
     */
    private fun isEnabled(occurrence: LessonOccurrence?) : Boolean
            = occurrence!!.isEnabled

    private fun createPatternInfo(
        timetable: Timetable?,
        occurrence: LessonOccurrence?
    ) = TimetableAndOccurrence(timetable, occurrence)

    /**
     * An occurrence without a pattern counts as interval 0.
     */
    private fun patternRepeatOf(occurrence: LessonOccurrence?) : Int
            = occurrence!!.pattern?.interval ?: 0

    /**
     * Extract the end time and period from the occurrence.
     */
    private fun createStartInfo(
        timetable: Timetable?,
        occurrence: LessonOccurrence?
    ) : TimeFormatAndTime
            = TimeFormatAndTime(timetable?.timeFormat, occurrence?.endTime, occurrence?.endPeriod)

    /**
     * Extract the start time and period from the occurrence.
     */
    private fun createEndInfo(
        timetable: Timetable?,
        occurrence: LessonOccurrence?
    ) : TimeFormatAndTime
            = TimeFormatAndTime(timetable?.timeFormat, occurrence?.startTime, occurrence?.startPeriod)

    /*****
     ***** Updaters
     *****/

    fun beginEditing(occurrence: LessonOccurrence) {
        _isLoading.value = true
        editedOccurrence.value = LessonOccurrence(occurrence)
    }

    fun setDate(date: LocalDate) {
        editedOccurrence.value = editedOccurrence.value?.let {
            LessonOccurrence(it).apply { this.date = date }
        }
    }

    /**
     * Adjusts the timing of a lesson occurrence while maintaining its duration.
     *
     * This function takes the provided start time, updates the lesson's start time,
     * and then shifts the end time by the same amount
     * if time bounds (0 to 23:59) are respected.
     *
     * @param millis The new start time in minutes of the day.
     */
    fun setStartTime(millis: Long) {
        // 1. Get the old start time
        val currentOcc = editedOccurrence.value
        val oldStart = currentOcc?.startTime

        // The shift is taken from the start time before it is replaced, because the new occurrence
        // no longer holds the old start. Example: start 480 and end 540, moved to 510, gives a
        // shift of 30 and an end of 570.
        val shift = if (oldStart != null) {
            millis - oldStart
        } else {
            null
        }

        // 2. Create the new occurrence
        editedOccurrence.value = editedOccurrence.value?.let {
            LessonOccurrence(it).apply {
                startTime = millis

                // Move the end time by the same shift as the start time
                if (this@apply.endTime != null && shift != null) {
                    val newEnd = this@apply.endTime!! + shift
                    // If the shifted end would fall before minute 0 or after the last minute of
                    // the day, the old end time is kept while the start still moves, so the
                    // duration changes.
                    if (newEnd >= 0 && newEnd <= LocalTime.MAX.toMinuteOfDay().toLong()) {
                        this@apply.endTime = newEnd
                    }
                }
            }
        }
    }

    fun setEndTime(millis: Long) {
        editedOccurrence.value = editedOccurrence.value?.let {
            LessonOccurrence(it).apply { this.endTime = millis }
        }
    }

    fun setPeriod(period: Int) {
        editedOccurrence.value = editedOccurrence.value?.let {
            LessonOccurrence(it).apply { this.endPeriod = period }
        }
    }

    /**
     * Sets the slot if it is below the timetable's slot count.
     */
    fun setSlot(slot: Int) {
        // The planner timetable is used first and the collaborative one second. With neither
        // loaded, the slot is left as it is and nothing is emitted.
        val timetable = timetableLive.value
            ?: collaborativeLive.value
            ?: return

        editedOccurrence.value = editedOccurrence.value?.let {
            // Ensure the slot is within the valid range
            LessonOccurrence(it).apply { if (slot < timetable.slotCount) this.slot = slot }
        }
    }

    fun setEnabled(enabled: Boolean) {
        // This changes the same instance and sets it again. Setting the value still notifies
        // observers even though the reference is unchanged. The same holds for the pattern setters
        // below.
        editedOccurrence.value = editedOccurrence.value?.apply { this.isEnabled = enabled }
    }

    fun setPattern(pattern: RecurringPattern?) {
        editedOccurrence.value = editedOccurrence.value?.apply { this.pattern = pattern }
    }

    /**
     * Ensures a valid [RecurringPattern] is set for the currently edited lesson occurrence.
     *
     * If the current occurrence already has a pattern, it will be used.
     * Otherwise, the provided [pattern] parameter will be assigned.
     * If the current occurrence is null, no operation will be performed.
     *
     * @param pattern The default [RecurringPattern] to assign if the current occurrence
     * does not already have one. Should not be null.
     */
    fun ensurePattern(pattern: RecurringPattern) {
        editedOccurrence.value = editedOccurrence.value?.apply {
            if (this.pattern == null) {
                this.pattern = pattern
            }
        }
    }


    fun setPatternInterval(interval: Int) {
        editedOccurrence.value = editedOccurrence.value?.apply {
            this.pattern?.interval = interval
        }
    }

    fun setPatternEndDate(endDate: LocalDate) {
        editedOccurrence.value = editedOccurrence.value?.apply {
            pattern?.endDate = endDate
        }
    }

    fun clearPatternEnd() {
        editedOccurrence.value = editedOccurrence.value?.apply {
            pattern?.endDate = null
        }
    }

    fun setPatternFrequency(string: String) {
        // Find the frequency whose label matches the given text
        val freqKey = _patternLabels.value
            ?.filterValues { it == string }
            ?.map { it.key }
            ?.firstOrNull()

        editedOccurrence.value = editedOccurrence.value?.apply {
            if (freqKey != null) {
                // An existing pattern keeps its other fields and only changes frequency. A new one
                // is created only when there was none.
                this.pattern = this.pattern?.apply {
                    this.frequency = freqKey
                } ?: RecurringPattern(freqKey, 0)
            } else {
                // No frequency matches the text, so the pattern is removed
                this.pattern = null
            }
        }
    }

    fun setWeekOffset(weekOffset: Int) {
        editedOccurrence.value = editedOccurrence.value?.let {
            LessonOccurrence(it).apply { this.weekOffset = weekOffset }
        }
    }

    fun toggleWeekday(dayOfWeek: DayOfWeek) {
        editedOccurrence.value = editedOccurrence.value?.apply {
            val p = this.pattern
            // Because apply is inline, this return leaves toggleWeekday itself, so nothing is
            // assigned and observers get no new value when there is no weekly pattern.
            if (p == null || p.frequency != RecurringPattern.Frequency.WEEKLY) return

            val newSet = p.weekdays?.toMutableSet() ?: mutableSetOf()
            // Weekdays are stored as DayOfWeek.value numbers, 1 for Monday to 7 for Sunday. A day
            // already present is removed and an absent one is added.
            if (!newSet.remove(dayOfWeek.value)) {
                newSet.add(dayOfWeek.value)
            }
            // An empty set is stored as null, so clearing the last weekday leaves weekdays null.
            p.weekdays = newSet.ifEmpty { null }
        }
    }

    /**
     * Moves the occurrence's date to the day of its week that falls on the same weekday as [startDate].
     */
    fun alignToWeekday(startDate: LocalDate) {
        editedOccurrence.value = editedOccurrence.value?.let {
            LessonOccurrence(it).apply {
                // Find the date corresponding to the start of the week for this occurrence
                val weekStart = TimetableUtils.getStartOfWeek(getApplication())
                var currentWeekAnchor = this.date.with(weekStart.firstDayOfWeekAdjuster())

                // Align the date to match the selected start date's weekday in the current week
                while (startDate.dayOfWeek != currentWeekAnchor.dayOfWeek) {
                    currentWeekAnchor = currentWeekAnchor.plusDays(1)
                }
                this.date = currentWeekAnchor
            }
        }
    }

    fun setLessonIndex(index: Int) {
        editedOccurrence.value = editedOccurrence.value?.let {
            LessonOccurrence(it).apply { this.startPeriod = index }
        }
    }

    fun createNewOccurrence() {
        _isLoading.value = false

        // Parse to LocalTime with a fallback
        val defaultStartLocal = try {
            val startTimeString = preferences.getString("timetable_default_start_time", "")
            LocalTime.parse(startTimeString)
        } catch (e: DateTimeParseException) {
            Log.e("LessonOccurrenceBSFVM", "Failed to parse default start time", e)
            AppSettings.defaultStartTime()
        }

        // Apply all guards
        val startMillis = defaultStartLocal.toMinuteOfDay()
            .coerceAtLeast(LocalTime.MIN.toMinuteOfDay())
            .coerceAtMost(LocalTime.MAX.toMinuteOfDay())

        val defaultDuration = preferences.getInt("timetable_default_duration", 60)
        val totalMillis = (startMillis +
                defaultDuration.coerceAtLeast(LocalTime.MIN.toMinuteOfDay())
                    .coerceAtMost(LocalTime.MAX.toMinuteOfDay()))
                    .coerceAtMost(LocalTime.MAX.toMinuteOfDay())

        // Every new occurrence gets a fresh random id and today's date.
        editedOccurrence.value = LessonOccurrence(
            id = UUID.randomUUID().toString(),
            date = LocalDate.now(),
            startTime = startMillis.toLong(),
            endTime = totalMillis.toLong()
        )
    }
}
