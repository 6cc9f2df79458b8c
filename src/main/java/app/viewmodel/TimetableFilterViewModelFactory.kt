/*
 * Supplies TimetableFilterViewModel, built from the application alone; a requested class it cannot
 * be assigned to throws IllegalArgumentException.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class TimetableFilterViewModelFactory(
    private val application: Application
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(TimetableFilterViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return TimetableFilterViewModel(application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
