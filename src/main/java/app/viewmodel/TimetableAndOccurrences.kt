/*
 * Pairs a timetable with its occurrences; the timetable and the list may each be null.
 */
package app.viewmodel

import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Timetable

data class TimetableAndOccurrences(
    val timetable: Timetable?,
    val occurrences : List<LessonOccurrence>?
)
