/*
 * A ViewModelProvider factory that builds TimetableSettingsViewModel from the held application and
 * its planner, timetable and collaborative repositories, passed in that order; a requested class
 * that fails the check throws IllegalArgumentException.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.CollaborativeRepository
import app.repository.PlannerRepository
import app.repository.TimetableRepository

/**
 * Supplies TimetableSettingsViewModel with its repositories.
 */
class TimetableSettingsViewModelFactory(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val timetableRepository: TimetableRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Supertypes of TimetableSettingsViewModel, ViewModel included, also pass this test and
        // get that view model.
        if (modelClass.isAssignableFrom(TimetableSettingsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return TimetableSettingsViewModel(
                application, plannerRepository, timetableRepository, collaborativeTimetableRepository
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
