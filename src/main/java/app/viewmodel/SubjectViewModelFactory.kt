/*
 * Creates ReminderEditViewModel from the application and the planner, subject and event
 * repositories, which the provider cannot supply by itself.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.EventRepository
import app.repository.PlannerRepository
import app.repository.SubjectRepository

class SubjectViewModelFactory(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val subjectRepository: SubjectRepository,
    private val eventRepository: EventRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only ReminderEditViewModel or a supertype of it matches; any other class throws
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(ReminderEditViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ReminderEditViewModel(application, plannerRepository, subjectRepository, eventRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
