/*
 * Creates GradeViewModel with the application and repository held here, which lets a
 * ViewModelProvider build a view model that takes constructor arguments.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.GradeRepository

class GradeViewModelFactory(private val application: Application, private val gradeRepository: GradeRepository) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This is true for GradeViewModel itself or any supertype of it, such as ViewModel.
        if (modelClass.isAssignableFrom(GradeViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return GradeViewModel(application, gradeRepository) as T
        }
        // Requests for any other class fail here.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
