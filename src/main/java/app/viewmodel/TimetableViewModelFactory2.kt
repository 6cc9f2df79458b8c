/*
 * Creates a TimetableSetupViewModel for a ViewModelProvider. It hands the new view model the
 * application and the planner, timetable, collaborative and holiday repositories stored when the
 * factory was built. A request for any class that is not assignable from TimetableSetupViewModel
 * ends in an IllegalArgumentException.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.CollaborativeRepository
import app.repository.HolidayRepository
import app.repository.PlannerRepository
import app.repository.TimetableRepository

class TimetableViewModelFactory2 (
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val timetableRepository: TimetableRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository,
    private val holidayRepository: HolidayRepository
): ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(TimetableSetupViewModel::class.java)) {
            // The cast is unchecked because T is erased at runtime. The isAssignableFrom test
            // above is what makes the cast hold.
            @Suppress("UNCHECKED_CAST")
            return TimetableSetupViewModel(
                application,
                plannerRepository,
                timetableRepository,
                collaborativeTimetableRepository,
                holidayRepository
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }

}
