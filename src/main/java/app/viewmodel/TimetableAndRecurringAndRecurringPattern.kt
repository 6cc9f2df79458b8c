package app.viewmodel

import zalbevik.android.gradehelper.realm.RecurringPattern
import zalbevik.android.gradehelper.realm.Timetable

/**
 * Holds a timetable, whether it recurs and its recurring pattern, if any.
 */
data class TimetableAndRecurringAndRecurringPattern(
    val timetable: Timetable,
    val isRecurring: Boolean,
    val pattern: RecurringPattern?
)
