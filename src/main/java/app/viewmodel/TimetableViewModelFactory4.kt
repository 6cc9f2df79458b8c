/*
 * Builds LessonOccurrenceViewModel from the application, the planner and timetable repositories
 * and the collaborative repository.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.CollaborativeRepository
import app.repository.PlannerRepository
import app.repository.TimetableRepository

class TimetableViewModelFactory4(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val timetableRepository: TimetableRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository
): ViewModelProvider.Factory {
    /**
     * Only a class that LessonOccurrenceViewModel can be assigned to gets an instance, cast
     * unchecked to T. Any other class throws IllegalArgumentException.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if( modelClass.isAssignableFrom(LessonOccurrenceViewModel::class.java) ) {
            return LessonOccurrenceViewModel(application, plannerRepository, timetableRepository, collaborativeTimetableRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
