/*
 * Builds GradesViewModel instances for ViewModelProvider. Each one gets the application and the
 * grade and term repositories held by the factory.
 */
package app.viewmodel

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

import app.repository.GradeRepository
import app.repository.TermRepository

class GradeViewModelFactory2(
    private val application: Application,
    private val gradeRepository: GradeRepository,
    private val termRepository: TermRepository
) : ViewModelProvider.AndroidViewModelFactory(application) {

    /**
     * Passes when the requested class is GradesViewModel or a supertype of it. Any other class
     * throws IllegalArgumentException instead of returning null.
     */
    private fun createGradeViewModel(modelClass: Class<*>): ViewModel {
        return if (modelClass.isAssignableFrom(GradesViewModel::class.java)) {
            GradesViewModel(application,gradeRepository, termRepository)
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    /**
     * Both create overloads go through the same check and ignore the extras, so they give the same
     * result.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        createGradeViewModel(modelClass) as T

    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        createGradeViewModel(modelClass) as T
}
