package app.viewmodel

import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Timetable

/**
 * A helper data class that holds a combined dataset.
 */
data class EventsAndLessonsAndTimetableAndHolidays(
    val events: List<LessonOccurrence>,
    val lessons: List<Lesson>?,
    val timetable: Timetable?,
    val holidays: List<Holiday>
)
