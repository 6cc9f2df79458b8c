/*
 * Creates TimetableViewModel for a ViewModelProvider, passing along the application and the four
 * repositories this factory holds.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.CollaborativeRepository
import app.repository.HolidayRepository
import app.repository.PlannerRepository
import app.repository.TimetableRepository

/**
 * The same repository instances go to every view model this factory creates.
 */
class TimetableViewModelFactory(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val timetableRepository: TimetableRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository,
    private val holidayRepository: HolidayRepository
) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This is true for TimetableViewModel or any supertype of it.
        if (modelClass.isAssignableFrom(TimetableViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return TimetableViewModel(
                application,
                plannerRepository,
                timetableRepository,
                collaborativeTimetableRepository,
                holidayRepository
            ) as T
        }
        // Any other requested class fails here with IllegalArgumentException.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
