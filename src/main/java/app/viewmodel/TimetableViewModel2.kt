package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.livedata.BooleanPreference
import app.livedata.LiveDataCombiner.combineSix
import app.livedata.LiveDataCombiner.combineTwo
import settings.AppSettings
import app.timetable.LessonWithOccurrenceIdAndDate as LessonWithOccurrence
import app.timetable.TimetableUtils
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.Timetable
import java.time.DayOfWeek
import java.time.LocalDate
import util.ext.launchRepeatingAction

/**
 * Timetable ViewModel.
 *
 * Lays out the lessons of every shown day in columns, built from the lessons,
 * the holidays, the timetable, the start date and the number of shown days.
 */
class TimetableViewModel2(
    application: Application
) : AndroidViewModel(application) {

    // ── User-preference backing fields ───────────────────────────────────────

    private val _showLocation =
        BooleanPreference(AppSettings.getPreferences(application), "timetable_show_location", true)

    /** Whether lesson locations are shown. */
    val showLocation get() = _showLocation

    // ── Raw state fields ─────────────────────────────────────────────────────

    private val lessons      = MutableLiveData<List<Lesson>>(emptyList())
    private val holidays     = MutableLiveData<List<Holiday>>()
    private val _timetable   = MutableLiveData<Timetable>()
    private val startDate    = MutableLiveData<LocalDate>()
    private val periodsPerDayInput = MutableLiveData(7)
    private val _currentMinute = MutableLiveData<Long>()

    // ── Days-enabled prefs ───────────────────────────────────────────────────

    private val daysEnabled = combineTwo(
        source1 = BooleanPreference(AppSettings.getPreferences(application), "saturdayEnabled", true),
        source2 = BooleanPreference(AppSettings.getPreferences(application), "sundayEnabled",   true)
    ) { s, u ->
        if (s != null && u != null) DaysEnabled(saturday = s, sunday = u) else null
    }

    // ── Public read-only values ──────────────────────────────────────────────

    /** Current time in minutes since the epoch, refreshed when the minute changes. */
    val currentMinute: LiveData<Long> get() = _currentMinute

    /** The selected [Timetable]; updated through [setTimetable]. */
    val timetable: LiveData<Timetable> get() = _timetable

    // ── Derived data ──────────────────────────────────────────────────────────

    /**
     * The main derived data stream.
     *
     * Combines all reactive inputs into the laid-out lessons per shown day, paired with the holidays.
     * Returns `null` while any required input is unavailable.
     */
    val timetableData: LiveData<Pair<Map<LocalDate, List<LessonWithSpanAndLength>>, List<Holiday>>?> =
        combineSix(_timetable, lessons, holidays, startDate, periodsPerDayInput, daysEnabled) { timetable, lessonList, h, start, periods, days ->
            if (timetable == null || lessonList == null || h == null || start == null || periods == null || days == null) return@combineSix null
            // Shown days are inclusive, so 7 days from a Monday ends on Sunday, six days later. A
            // count of 0 or less puts end before start and gives an empty map.
            val end = start.plusDays(periods.toLong() - 1)
            // Weekend days are still built here and only dropped by the filter below.
            val result = buildEventsByDate(lessonList, timetable, h, start, end)
            // Apply day-of-week filter (Sat/Sun toggles)
            val filteredByDate = result.mapNotNull { (date, lessons) ->
                val shouldShow = when (date.dayOfWeek) {
                    DayOfWeek.SATURDAY -> days.saturday
                    DayOfWeek.SUNDAY   -> days.sunday
                    else               -> true
                }
                if (shouldShow) date to lessons else null
            }.toMap()
            // The holidays go out unfiltered, even for hidden days.
            filteredByDate to h
        }

    /**
     * Read at construction, before any setStartDate call, so this holds null.
     */
    private val initialStartDate: LocalDate? = startDate.value

    /** Number of days shown, as it was when the ViewModel was created. */
    val periodsPerDay: Int = periodsPerDayInput.value ?: 7

    // ── Init ──────────────────────────────────────────────────────────────────

    init {
        // Publish the current minute, then check every second whether it changed.
        _currentMinute.postValue(System.currentTimeMillis() / 60000)
        // Posting only when the minute differs keeps observers from firing every second. Dividing
        // by 60000 turns milliseconds into whole minutes, e.g. 125000 ms gives 2.
        viewModelScope.launchRepeatingAction(1000) {
            val min = System.currentTimeMillis() / 60000
            if (_currentMinute.value != min) _currentMinute.postValue(min)
        }
    }

    // ── Public mutators ───────────────────────────────────────────────────────

    fun setTimetable(timetable: Timetable)        { _timetable.value = timetable }
    /**
     * These use setValue, so they must be called on the main thread.
     */
    fun setHolidays(holidays: List<Holiday>)      { this.holidays.value   = holidays  }
    fun setLessons(lessons: List<Lesson>)         { this.lessons.value    = lessons  }
    fun setPeriodsPerDayInput(value: Int)         { periodsPerDayInput.value = value }
    /** The number of days shown, as last set. */
    fun getNumDays(): Int                          = periodsPerDayInput.value ?: 7
    fun setStartDate(startDate: LocalDate)        { this.startDate.value  = startDate  }

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun assignLessonColumns(lessons: List<LessonWithOccurrence>): List<LessonWithSpanAndLength> {
        // Gives each lesson the lowest column not used by an earlier overlapping lesson, then its
        // total column count and width. Runs in quadratic time per day and fills the span fields
        // of the new list in place.
        val lessonWithSpanAndLengthList = lessons
            .sortedWith(EventStartComparator())
            .map { LessonWithSpanAndLength(it, 0, 0, 0) }

        lessonWithSpanAndLengthList.forEachIndexed { index: Int, current: LessonWithSpanAndLength ->
            // Take only the lessons that are before this one in the list
            val lessonsBefore = lessonWithSpanAndLengthList.filterIndexed { i, it ->
                i < index && current.lessonWithOccurrenceIdAndDate.overlaps(it.lessonWithOccurrenceIdAndDate)
            }
            val indexes = lessonsBefore.map { it.startSpan }
            // The first column not taken by an earlier overlapping lesson
            val freeIndexes = (0..(indexes.maxOrNull() ?: 0) + 1).filter {
                !indexes.contains(it)
            }
            current.startSpan = freeIndexes.minOrNull() ?: 0
        }
        // This second pass needs every startSpan set first, so it cannot merge with the loop
        // above.
        lessonWithSpanAndLengthList.forEach { current ->
            val lessonsOverlapping =
                lessonWithSpanAndLengthList.filter { current.lessonWithOccurrenceIdAndDate.overlaps(it.lessonWithOccurrenceIdAndDate) }
            val indexes = lessonsOverlapping.map { it.startSpan }
            // Columns are zero-based, so the highest overlapping column plus one is the count.
            current.numberOfSpans = (indexes.maxOrNull() ?: 0)+1
            val indexesGreaterThenCurrent = indexes
                .filter { current.startSpan < it }
            // A lesson in the last used column is one span wide. Otherwise it reaches the next
            // higher column used by an overlap, e.g. at 0 with an overlap at 2 it spans 2.
            current.lengthInSpans = if (current.startSpan >= (indexes.maxOrNull() ?: 0))
                1 else
                (indexesGreaterThenCurrent.minOrNull() ?: (indexes.maxOrNull() ?: 0)) - current.startSpan
        }

        return lessonWithSpanAndLengthList
    }

    /**
     * Both startDate and endDate are included, one map entry per day.
     */
    private fun buildEventsByDate(
        lessons: List<Lesson>,
        timetable: Timetable,
        holidays: List<Holiday>,
        startDate: LocalDate,
        endDate: LocalDate
    ): Map<LocalDate, List<LessonWithSpanAndLength>> {
        val map = mutableMapOf<LocalDate, List<LessonWithSpanAndLength>>()
        var currentDate = startDate
        while (currentDate <= endDate) {
            val weekStart = TimetableUtils.getStartOfWeek(getApplication())
            map[currentDate] = assignLessonColumns(
                TimetableUtils.getLessonsForDate(lessons, currentDate, timetable, holidays, weekStart)
            )
            currentDate = currentDate.plusDays(1)
        }
        // Returns a read-only copy of the map.
        return map.toMap()
    }

    // ── Comparators ───────────────────────────────────────────────────────────

    class EventStartComparator : Comparator<LessonWithOccurrence> {
        /**
         * Orders by start: startPeriod for PERIOD timetables, startMinutes otherwise.
         * compareValues puts a null start first.
         */
        override fun compare(o1: LessonWithOccurrence, o2: LessonWithOccurrence): Int {
            val lesson1Start = if (o1.timetableType == Timetable.DurationUnit.PERIOD) {
                o1.startPeriod?.toLong()
            } else {
                o1.startMinutes
            }
            val lesson2Start = if (o2.timetableType == Timetable.DurationUnit.PERIOD) {
                o2.startPeriod?.toLong()
            } else {
                o2.startMinutes
            }
            return compareValues(lesson1Start, lesson2Start)
        }
    }

    /** Whether Saturday and Sunday columns are shown. */
    data class DaysEnabled(val saturday: Boolean, val sunday: Boolean)

    companion object
}
