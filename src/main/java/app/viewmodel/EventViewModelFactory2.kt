/*
 * Builds the ExamEditViewModel for a ViewModelProvider, giving it the application and the planner,
 * event and subject repositories held here. No other class is accepted.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.EventRepository
import app.repository.PlannerRepository
import app.repository.SubjectRepository

class EventViewModelFactory2(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val eventRepository: EventRepository,
    private val subjectRepository: SubjectRepository
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype of ExamEditViewModel, such as ViewModel
        // itself, so the cast to T still holds.
        return if (modelClass.isAssignableFrom(ExamEditViewModel::class.java)) {
            ExamEditViewModel(
                application,
                plannerRepository,
                eventRepository,
                subjectRepository
            ) as T
        } else {
            // Any other class fails here instead of returning an object of the wrong type.
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
