/*
 * Builds the TimetableViewModel3 for a ViewModelProvider from the application and the planner and
 * timetable repositories held here.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.PlannerRepository
import app.repository.TimetableRepository

class TimetableViewModelFactory5(
        private val application: Application,
        private val plannerRepository: PlannerRepository,
        private val timetableRepository: TimetableRepository
): ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any supertype of TimetableViewModel3 also passes, and the cast to T holds for it. Every
        // other requested class is refused with the exception below.
        if (modelClass.isAssignableFrom(TimetableViewModel3::class.java)) {
            return TimetableViewModel3(
                    application,
                    plannerRepository,
                    timetableRepository
            ) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

}
