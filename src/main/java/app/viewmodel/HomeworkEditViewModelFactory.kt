/*
 * Builds HomeworkEditViewModel instances for a ViewModelProvider, handing each one the application
 * and the three repositories stored in this factory.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.EventRepository
import app.repository.PlannerRepository
import app.repository.SubjectRepository

/**
 * Factory that allows the [HomeworkEditViewModel] to have a constructor with custom
 * parameters.
 */
class HomeworkEditViewModelFactory(
        private val application: Application,
        private val plannerRepository: PlannerRepository,
        private val eventRepository: EventRepository,
        private val subjectRepository: SubjectRepository
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts HomeworkEditViewModel or any supertype of it, so the unchecked
        // cast below holds for every class that passes this check.
        if (modelClass.isAssignableFrom(HomeworkEditViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return HomeworkEditViewModel(application, plannerRepository, eventRepository, subjectRepository) as T
        }
        // Any other requested class ends here, so this factory can create only this one view
        // model.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
