/*
 * Builds AgendaViewModel from the application and event repository. Both create overloads go
 * through one helper, so a request with or without CreationExtras gives the same result.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.repository.EventRepository

class EventViewModelFactory(
    private val application: Application,
    private val eventRepository: EventRepository
) : ViewModelProvider.AndroidViewModelFactory(application) {
    private fun <T : ViewModel> createViewModel(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(AgendaViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return AgendaViewModel(application, eventRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }

    /**
     * The extras are ignored; everything the view model needs comes from this factory's fields.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return createViewModel(modelClass)
    }

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return createViewModel(modelClass)
    }
}
