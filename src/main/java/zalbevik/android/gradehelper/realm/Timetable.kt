package zalbevik.android.gradehelper.realm

import kotlinx.serialization.Serializable
import serializers.LocalDateSerializer
import serializers.LocalDateTimeSerializer
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * A timetable of a planner. WEEKLY timetables rotate through weeksCount weeks, counted from
 * startDate where the week currentWeekIndex runs; SHIFT timetables rotate through shiftLength
 * school days (the days in daysOfWeek, 1 = Monday) from shiftStartDay. Lessons are timed by the
 * clock (HOUR) or by numbered periods (PERIOD), periodsPerDay of them a day.
 */
@Serializable
open class Timetable(
    val id: String,
    var planner: Planner?,
    var name: String?,
    var color: Int,
    var durationUnit: DurationUnit,
    var periodsPerDay: Int,
    @Serializable(with = LocalDateTimeSerializer::class) val createdOn: LocalDateTime,
    var type: Type,
    @Serializable(with = LocalDateSerializer::class) var selectedDate: LocalDate?,
    var periodLength: Int?,
    var weeksCount: Int,
    @Serializable(with = LocalDateSerializer::class) var startDate: LocalDate?,
    var currentWeekIndex: Int,
    var weekNames: Map<Int, String>,
    var shiftLength: Int,
    @Serializable(with = LocalDateSerializer::class) var shiftStartDay: LocalDate,
    var daysOfWeek: List<Int>
) {
    @Serializable(with = LocalDateSerializer::class)
    var endDate: LocalDate? = null

    constructor(timetable: Timetable) : this(
        timetable.id, timetable.planner, timetable.name, timetable.color, timetable.durationUnit,
        timetable.periodsPerDay, timetable.createdOn, timetable.type, timetable.selectedDate,
        timetable.periodLength, timetable.weeksCount, timetable.startDate, timetable.currentWeekIndex,
        timetable.weekNames.toMap(), timetable.shiftLength, timetable.shiftStartDay, timetable.daysOfWeek.toList()
    ) {
        endDate = timetable.endDate
    }

    val plannerId: String? get() = planner?.id
    val timeFormat: DurationUnit get() = durationUnit
    val weekCount: Int get() = weeksCount
    val weekdays: List<Int> get() = daysOfWeek
    val startDay: LocalDate get() = shiftStartDay
    val shiftCount: Int get() = shiftLength
    val slotCount: Int get() = weeksCount
    val periodCount: Int get() = periodsPerDay
    val startWeekIndex: Int get() = currentWeekIndex

    /** The day the week rotation counts from: the start date, else the day the timetable was made. */
    val startWeekDate: LocalDate get() = startDate ?: createdOn.toLocalDate()
    val referenceDate: LocalDate get() = startWeekDate

    enum class Type {
        WEEKLY,
        SHIFT;

        companion object {
            fun getDefault() = WEEKLY
        }
    }

    enum class DurationUnit {
        HOUR,
        PERIOD;

        companion object {
            fun default() = HOUR
        }
    }

    companion object {
        /** Monday to Friday. */
        fun defaultDays(): List<DayOfWeek> = DayOfWeek.entries.take(5)
    }
}
