/*
 * Pairs a lesson with its selected date; either value may be null.
 */
package app.viewmodel

import zalbevik.android.gradehelper.realm.Lesson

import java.time.LocalDate

data class LessonWithDate(
    val lesson: Lesson?,
    val date: LocalDate?
)
