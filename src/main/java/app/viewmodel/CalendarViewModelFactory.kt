/*
 * Creates the calendar's view model through either create overload. CreationExtras are ignored,
 * and the same held application and repositories are passed to every instance it builds.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.repository.EventRepository
import app.repository.HolidayRepository

/**
 * Builds CalendarViewModel from the application and the two repositories. Any
 * other class is rejected.
 */
class CalendarViewModelFactory(
    private val application: Application,
    private val eventRepository: EventRepository,
    private val holidayRepository: HolidayRepository
) : ViewModelProvider.AndroidViewModelFactory(application) {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return createViewModel(modelClass) as T
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return createViewModel(modelClass) as T
    }

    private fun createViewModel(modelClass: Class<*>): ViewModel {
        // isAssignableFrom also matches supertypes, so a request for ViewModel or AndroidViewModel
        // still returns a CalendarViewModel.
        if (modelClass.isAssignableFrom(CalendarViewModel::class.java)) {
            return CalendarViewModel(application, eventRepository, holidayRepository)
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
