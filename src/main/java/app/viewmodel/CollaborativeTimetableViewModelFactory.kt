/*
 * Lets ViewModelProvider build a CollaborativeTimetableViewModel together with the application and
 * repository it needs as constructor arguments.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.CollaborativeRepository

class CollaborativeTimetableViewModelFactory(
    private val application: Application,
    private val collaborativeTimetableRepository: CollaborativeRepository
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(CollaborativeTimetableViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return CollaborativeTimetableViewModel(application, collaborativeTimetableRepository) as T
        }
        // Any requested class that a CollaborativeTimetableViewModel cannot stand in for ends up
        // here.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
