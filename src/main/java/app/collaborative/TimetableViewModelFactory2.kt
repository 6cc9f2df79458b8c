/*
 * Supplies a CollaborativeSubjectViewModel to ViewModelProvider, built from the application,
 * timetable repository and collaborative repository that the factory holds. A requested class that
 * is neither CollaborativeSubjectViewModel nor a supertype of it throws IllegalArgumentException.
 */
package app.collaborative

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.CollaborativeRepository
import app.repository.TimetableRepository

class TimetableViewModelFactory2(
    private val application: Application,
    private val timetableRepository: TimetableRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository,
    
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(CollaborativeSubjectViewModel::class.java)) {
            // The unchecked cast holds because modelClass accepts the built type.
            return CollaborativeSubjectViewModel(
                application = application,
                timetableRepository = timetableRepository,
                collaborativeTimetableRepository = collaborativeTimetableRepository,
                
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
