/*
 * Creates TeacherViewModel2 with the supplied application and repository. Both create overloads,
 * with and without CreationExtras, go to one private builder, so the extras are ignored.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.repository.TeacherRepository

class TeacherViewModelFactory(private val application: Application, private val teacherRepository: TeacherRepository) :
    ViewModelProvider.AndroidViewModelFactory(application) { // Extend AndroidViewModelFactory

    private fun createViewModel(modelClass: Class<*>): ViewModel {
        if (modelClass.isAssignableFrom(TeacherViewModel2::class.java)) {
            return TeacherViewModel2(application, teacherRepository)
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return createViewModel(modelClass) as T
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return createViewModel(modelClass) as T
    }
}
