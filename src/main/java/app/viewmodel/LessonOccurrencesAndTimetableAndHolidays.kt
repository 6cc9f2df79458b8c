/*
 * Bundles lesson occurrences, a timetable and holiday ranges into one value; each part is
 * nullable, so it can be partial.
 */
package app.viewmodel

import zalbevik.android.gradehelper.realm.Holiday as HolidayRange
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Timetable

data class LessonOccurrencesAndTimetableAndHolidays(
    val occurrences: List<LessonOccurrence>?,
    val timetable: Timetable?,
    val holidays: List<HolidayRange>?,
)
