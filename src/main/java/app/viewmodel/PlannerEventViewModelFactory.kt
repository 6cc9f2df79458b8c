/*
 * Supplies PlannerEventsViewModel with the application and the planner and event repositories; any
 * other requested class is rejected.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.EventRepository
import app.repository.PlannerRepository

class PlannerEventViewModelFactory(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val eventRepository: EventRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A new instance is built on each call; the ViewModelProvider that calls this factory
        // keeps it per store.
        if (modelClass.isAssignableFrom(PlannerEventsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return PlannerEventsViewModel(application, plannerRepository, eventRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
