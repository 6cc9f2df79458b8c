/*
 * Pairs a timetable scheduling type with a number of weeks.
 */
package app.viewmodel

import zalbevik.android.gradehelper.realm.Timetable

data class SchedulingWithNumberOfWeeks(val scheduling: Timetable.Type, val numberOfWeeks: Int) {
}
