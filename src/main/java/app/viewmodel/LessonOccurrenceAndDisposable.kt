/*
 * Pairs one lesson occurrence with a flag marking it disposable.
 */
package app.viewmodel

import zalbevik.android.gradehelper.realm.LessonOccurrence

data class LessonOccurrenceAndDisposable(
    val occurrence: LessonOccurrence,
    val isDisposable: Boolean
)
