/*
 * Builds a TeacherViewModel for a ViewModelProvider and passes it the application and the planner
 * and teacher repositories held by this factory. Any other requested class ends in an
 * IllegalArgumentException.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.PlannerRepository
import app.repository.TeacherRepository

class PlannerTeacherViewModelFactory(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val teacherRepository: TeacherRepository,
) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This test is also true when the requested class is a supertype of TeacherViewModel, such
        // as ViewModel itself.
        if (modelClass.isAssignableFrom(TeacherViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return TeacherViewModel(application, plannerRepository, teacherRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
