/*
 * Builds TimetableViewModel for ViewModelProvider by passing the stored application and
 * repositories into its constructor, so the ViewModel receives its dependencies without a
 * no-argument constructor.
 */
package app.collaborative

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.CollaborativeRepository
import app.repository.PlannerRepository
import app.repository.SubjectRepository
import app.repository.TimetableRepository

class TimetableViewModelFactory(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val subjectRepository: SubjectRepository,
    private val timetableRepository: TimetableRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository,
) : ViewModelProvider.Factory {

    /**
     * The cast below is unchecked, and the isAssignableFrom test is what keeps it sound.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Asking for TimetableViewModel, or a supertype such as ViewModel, passes. Any other class
        // throws IllegalArgumentException.
        if (!modelClass.isAssignableFrom(TimetableViewModel::class.java))
            throw IllegalArgumentException("Unknown ViewModel class")

        return TimetableViewModel(
            application,
            plannerRepository,
            subjectRepository,
            timetableRepository,
            collaborativeTimetableRepository,
        ) as T
    }
}
