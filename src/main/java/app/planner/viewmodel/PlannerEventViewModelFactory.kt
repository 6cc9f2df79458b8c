/*
 * Builds PlannerEventViewModel instances from the application and the two repositories this
 * factory holds, and rejects any other requested class. Both create overloads share one path and
 * ignore creation extras.
 */
package app.planner.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.repository.EventRepository
import app.repository.PlannerRepository

class PlannerEventViewModelFactory(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val eventRepository: EventRepository
) : ViewModelProvider.AndroidViewModelFactory(application) {

    /**
     * isAssignableFrom also accepts supertypes such as ViewModel, so requests for those classes
     * receive a PlannerEventViewModel as well.
     */
    private fun createViewModel(modelClass: Class<*>): ViewModel {
        if (!modelClass.isAssignableFrom(PlannerEventViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        return PlannerEventViewModel(
            application,
            plannerRepository,
            eventRepository
        )
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        createViewModel(modelClass) as T

    /**
     * The unchecked cast relies on createViewModel returning only after its class check has
     * passed.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        createViewModel(modelClass) as T
}
