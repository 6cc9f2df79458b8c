package app.viewmodel

import zalbevik.android.gradehelper.realm.Timetable

/**
 * The list element types are not checked here.
 */
data class EventsAndLessons(val events: List<*>?, val lessons: List<*>?, val timeFormat: Timetable.DurationUnit)
