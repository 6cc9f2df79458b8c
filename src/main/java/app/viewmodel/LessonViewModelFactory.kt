/*
 * Creates LessonViewModel for ViewModelProvider, passing it the application and the three
 * repositories held by the factory.
 */
package app.viewmodel

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import app.repository.CollaborativeRepository
import app.repository.LessonOccurrenceRepo
import app.repository.LessonRepository

class LessonViewModelFactory(
    private val application: Application,
    private val lessonRepository: LessonRepository,
    private val lessonOccurrenceRepository: LessonOccurrenceRepo,
    private val collaborativeTimetableRepository: CollaborativeRepository,
) : ViewModelProvider.Factory {
    @Suppress("unchecked_cast")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts LessonViewModel or any supertype of it, so the cast to T holds. Any other class
        // throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(LessonViewModel::class.java)) {
            return LessonViewModel(
                application,
                lessonRepository,
                lessonOccurrenceRepository,
                collaborativeTimetableRepository
            ) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
