/*
 * Bundles events and dated lesson occurrences, either possibly null, with the timetable's duration
 * unit.
 */
package app.viewmodel

import app.timetable.LessonWithOccurrenceIdAndDate
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Timetable

data class EventsAndLessons(val events: List<Event>?, val lessons: List<LessonWithOccurrenceIdAndDate>?, val timeFormat: Timetable.DurationUnit)
