package zalbevik.android.gradehelper.realm

import kotlinx.serialization.Serializable
import serializers.LocalDateSerializer
import java.time.LocalDate

/**
 * One slot of a lesson: a date (the first one when it repeats), a start and end as minutes of the
 * day (HOUR timetables) or as period numbers (PERIOD timetables), and for a recurring occurrence
 * the week of the rotation (WEEKLY) or the school day of the shift (SHIFT) it falls on. A pattern
 * replaces the rotation with its own repeat rule; exceptions, keyed by date, skip or move single
 * days.
 */
@Serializable
open class LessonOccurrence(
    val id: String,
    var lessonId: String? = null,
    @Serializable(with = LocalDateSerializer::class) var date: LocalDate,
    var startTime: Long? = null,
    var endTime: Long? = null,
    var startPeriod: Int? = null,
    var endPeriod: Int? = null,
    var weekIndex: Int = 0,
    var shiftIndex: Int = 0,
    var lessonIndex: Int = 0,
    var isEnabled: Boolean = true,
    var pattern: RecurringPattern? = null,
    var exceptions: Map<String, LessonInstanceException>? = null
) : java.io.Serializable {
    constructor(occurrence: LessonOccurrence) : this(
        occurrence.id, occurrence.lessonId, occurrence.date, occurrence.startTime, occurrence.endTime,
        occurrence.startPeriod, occurrence.endPeriod, occurrence.weekIndex, occurrence.shiftIndex,
        occurrence.lessonIndex, occurrence.isEnabled, occurrence.pattern?.copy(),
        occurrence.exceptions?.toMap()
    )

    val startMinutes: Long? get() = startTime
    val endMinutes: Long? get() = endTime
    val isRecurring: Boolean get() = isEnabled
    val recurringPattern: RecurringPattern? get() = pattern

    var period: Int?
        get() = startPeriod
        set(value) {
            startPeriod = value
        }
    /** The school day of the shift: the occurrence sheet's rotation-day picker sets it. */
    var weekOffset: Int
        get() = shiftIndex
        set(value) {
            shiftIndex = value
        }
    /** The week of the rotation: the occurrence sheet's week picker sets it, the lesson editor reads it. */
    var slot: Int
        get() = weekIndex
        set(value) {
            weekIndex = value
        }
    var slotIndex: Int
        get() = weekIndex
        set(value) {
            weekIndex = value
        }

    fun getRotationDayIndex(): Int = shiftIndex

    /** Whether the occurrence's week or shift day exists in [timetable]'s rotation. */
    fun isWithin(timetable: Timetable): Boolean = when (timetable.type) {
        Timetable.Type.WEEKLY -> weekIndex in 0 until timetable.weeksCount.coerceAtLeast(1)
        Timetable.Type.SHIFT -> shiftIndex in 0 until timetable.shiftLength
    }

    /** The first fault of the start and end in [timetable]'s unit, or null when they are fine. */
    fun validate(timetable: Timetable): OccurrenceIssue? {
        val (start, end, range) = when (timetable.durationUnit) {
            Timetable.DurationUnit.HOUR -> Triple(startTime, endTime, 0L..MINUTES_PER_DAY)
            Timetable.DurationUnit.PERIOD ->
                Triple(startPeriod?.toLong(), endPeriod?.toLong(), 1L..timetable.periodsPerDay.toLong())
        }
        return when {
            start == null -> OccurrenceIssue.START_MISSING
            end == null -> OccurrenceIssue.END_MISSING
            start !in range -> OccurrenceIssue.START_OUT_OF_BOUNDS
            end !in range -> OccurrenceIssue.END_OUT_OF_BOUNDS
            end < start -> OccurrenceIssue.END_BEFORE_START
            else -> null
        }
    }

    enum class OccurrenceIssue {
        START_MISSING,
        END_MISSING,
        START_OUT_OF_BOUNDS,
        END_OUT_OF_BOUNDS,
        END_BEFORE_START
    }

    companion object {
        private const val MINUTES_PER_DAY = 24L * 60
    }
}

/** A change to one day of a recurring occurrence: cancelled, or moved to newDate. */
@Serializable
data class LessonInstanceException(
    val isCancelled: Boolean,
    val isRescheduled: Boolean,
    @Serializable(with = LocalDateSerializer::class) val newDate: LocalDate?
) : java.io.Serializable {
    /** The occurrence does not take place on its own day. */
    val isSkipped: Boolean get() = isCancelled || isRescheduled
}
