package app.viewmodel

import app.timetable.LessonWithOccurrenceIdAndDate

import zalbevik.android.gradehelper.realm.Timetable.DurationUnit

data class LessonWithSpanAndLength(
    val lessonWithOccurrenceIdAndDate: LessonWithOccurrenceIdAndDate,
    var startSpan: Int,
    var lengthInSpans: Int,
    var numberOfSpans: Int,
) {
    /**
     * Missing values count as 0. For periods, start 5 and end 3 give 3. For minutes, start 600 and
     * end 540 give 1.0 hours.
     */
    val length: Float
        get() = when (lessonWithOccurrenceIdAndDate.timetableType) {
            DurationUnit.PERIOD -> ((lessonWithOccurrenceIdAndDate.startPeriod
                ?: 0) - (lessonWithOccurrenceIdAndDate.endPeriod ?: 0) + 1).toFloat()
            else -> ((lessonWithOccurrenceIdAndDate.startMinutes
                ?: 0) - (lessonWithOccurrenceIdAndDate.endMinutes ?: 0)) / 60f
        }

    /**
     * For periods, end 3 gives 2, and a missing end gives 0. For minutes, end 90 gives 1.5 hours.
     */
    val lengthOffset: Float
        get() = when (lessonWithOccurrenceIdAndDate.timetableType) {
            DurationUnit.PERIOD -> (lessonWithOccurrenceIdAndDate.endPeriod?.toFloat() ?: 1f) - 1f
            else -> (lessonWithOccurrenceIdAndDate.endMinutes ?: 0) / 60f
        }
}
