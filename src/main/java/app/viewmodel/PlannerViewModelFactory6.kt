/*
 * Builds PlannerViewModel3 instances for a ViewModelProvider, passing along the application and
 * both repositories this factory was given.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.HolidayRepository
import app.repository.PlannerRepository

class PlannerViewModelFactory6(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val holidayRepository: HolidayRepository):
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts requests for a supertype of PlannerViewModel3, such as
        // ViewModel itself; any other class reaches the exception.
        if (modelClass.isAssignableFrom(PlannerViewModel3::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return PlannerViewModel3(application, plannerRepository, holidayRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
