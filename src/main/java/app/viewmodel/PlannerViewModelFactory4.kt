/*
 * Builds GradeEditViewModel instances, handing each one the application and the four repositories
 * given to the factory.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.GradeRepository
import app.repository.PlannerRepository
import app.repository.SubjectRepository
import app.repository.TermRepository

class PlannerViewModelFactory4(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val gradeRepository: GradeRepository,
    private val subjectRepository: SubjectRepository,
    private val termRepository: TermRepository
) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a requested supertype of GradeEditViewModel, such as
        // ViewModel itself; any other class falls through and throws.
        if (modelClass.isAssignableFrom(GradeEditViewModel::class.java)) {
            // T is erased at runtime, so the cast is unchecked; the check above makes it hold.
            @Suppress("UNCHECKED_CAST")
            return GradeEditViewModel(application, plannerRepository, gradeRepository, subjectRepository, termRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
