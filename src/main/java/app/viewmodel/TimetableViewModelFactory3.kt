/*
 * Supplies TimetableViewModel2 from the application alone. Each create call builds a new instance,
 * and a class that is neither it nor its supertype throws.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class TimetableViewModelFactory3(private val application: Application) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(TimetableViewModel2::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return TimetableViewModel2(application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
