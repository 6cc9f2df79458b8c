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
     * Missing values count as 0. For periods, start 3 and end 5 give 3. For minutes, start 540 and
     * end 600 give 1.0 hours.
     */
    val length: Float
        get() = when (lessonWithOccurrenceIdAndDate.timetableType) {
            DurationUnit.PERIOD -> ((lessonWithOccurrenceIdAndDate.endPeriod
                ?: 0) - (lessonWithOccurrenceIdAndDate.startPeriod ?: 0) + 1).toFloat()
            else -> ((lessonWithOccurrenceIdAndDate.endMinutes
                ?: 0) - (lessonWithOccurrenceIdAndDate.startMinutes ?: 0)) / 60f
        }

    /**
     * For periods, start 3 gives 2, and a missing start gives 0. For minutes, start 90 gives 1.5 hours.
     */
    val lengthOffset: Float
        get() = when (lessonWithOccurrenceIdAndDate.timetableType) {
            DurationUnit.PERIOD -> (lessonWithOccurrenceIdAndDate.startPeriod?.toFloat() ?: 1f) - 1f
            else -> (lessonWithOccurrenceIdAndDate.startMinutes ?: 0) / 60f
        }
}
