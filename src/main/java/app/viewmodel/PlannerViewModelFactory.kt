/*
 * Creates PlannerViewModel with the application and the planner and term repositories held here,
 * so a ViewModelProvider can supply those constructor arguments.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.PlannerRepository
import app.repository.TermRepository

class PlannerViewModelFactory(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val termRepository: TermRepository
) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This matches PlannerViewModel or any of its supertypes.
        if (modelClass.isAssignableFrom(PlannerViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return PlannerViewModel(application, plannerRepository, termRepository) as T
        }
        // Requests for any other class fail here.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
