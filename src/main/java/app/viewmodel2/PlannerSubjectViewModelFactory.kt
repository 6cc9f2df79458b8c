/*
 * Supplies PlannerSubjectViewModel with its application and two repositories, which a no-argument
 * factory cannot provide. Requests for any other ViewModel class fail with
 * IllegalArgumentException.
 */
package app.viewmodel2

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.PlannerRepository
import app.repository.SubjectRepository

class PlannerSubjectViewModelFactory(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val subjectRepository: SubjectRepository
): ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts supertypes, so a request for ViewModel itself receives a
        // PlannerSubjectViewModel as well.
        return if (modelClass.isAssignableFrom(PlannerSubjectViewModel::class.java)) {
            PlannerSubjectViewModel(
                application,
                plannerRepository,
                subjectRepository
            ) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
