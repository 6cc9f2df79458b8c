/*
 * Groups a subject with its timetable, lessons and holiday ranges as one non-null value, so a
 * consumer receives all four together.
 */
package app.viewmodel

import zalbevik.android.gradehelper.realm.Holiday as HolidayRange
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Timetable

data class SubjectWithTimetableAndLessonsAndHolidays(
    val subject: Subject,
    val timetable: Timetable,
    val lessons: List<Lesson>,
    val holidays: List<HolidayRange>
)
