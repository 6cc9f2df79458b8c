package app.viewmodel

import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.Timetable

/**
 * A helper data class that holds a combined dataset.
 */
data class EventsAndLessonsAndTimetableAndHolidays(
    val events: List<Event>,
    val lessons: List<Lesson>?,
    val timetable: Timetable?,
    val holidays: List<Holiday>
)
