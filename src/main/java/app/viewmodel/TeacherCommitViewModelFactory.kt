/*
 * Builds TeacherCommitFragmentViewModel for the ViewModelProvider from the application and the two
 * repositories the factory holds. Both create overloads go through createViewModel, which ignores
 * the creation extras. Any requested class that the check rejects throws IllegalArgumentException.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.repository.PlannerRepository
import app.repository.TeacherRepository
import zalbevik.android.gradehelper.viewmodel.TeacherCommitFragmentViewModel

class TeacherCommitViewModelFactory(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val teacherRepository: TeacherRepository) : ViewModelProvider.AndroidViewModelFactory(application) {

    private fun<T: ViewModel> createViewModel(modelClass: Class<T>): T {
        // The check also passes for supertypes such as ViewModel::class.java. The returned
        // instance is assignable to all of those, so the unchecked cast holds.
        if (modelClass.isAssignableFrom(TeacherCommitFragmentViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return TeacherCommitFragmentViewModel(application, plannerRepository, teacherRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }

    /**
     * The extras are not used, so both overloads give the same result.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return createViewModel(modelClass)
    }

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return createViewModel(modelClass)
    }

}
