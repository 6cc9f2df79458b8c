/*
 * Pairs a timetable with one lesson occurrence; either may be null.
 */
package app.viewmodel

import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Timetable

data class TimetableAndOccurrence(
        val timetable: Timetable?,
        val occurrence : LessonOccurrence?
)
