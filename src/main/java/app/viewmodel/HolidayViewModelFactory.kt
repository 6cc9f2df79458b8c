/*
 * Builds the HolidayViewModel for a ViewModelProvider from the application and the planner and
 * holiday repositories held here.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.HolidayRepository
import app.repository.PlannerRepository

class HolidayViewModelFactory(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val holidayRepository: HolidayRepository
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Supertypes of HolidayViewModel also pass this check, and the unchecked cast stays valid
        // for them. Every other class ends in the exception below.
        if (modelClass.isAssignableFrom(HolidayViewModel::class.java)) {
            return HolidayViewModel(
                application,
                plannerRepository,
                holidayRepository
            ) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
