/*
 * Builds SubjectEditViewModel for ViewModelProvider, handing it the application and the four
 * repositories it needs.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.PlannerRepository
import app.repository.SubjectRepository
import app.repository.TeacherRepository
import app.repository.TermRepository

class SubjectEditViewModelFactory(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val subjectRepository: SubjectRepository,
    private val termRepository: TermRepository,
    private val teacherRepository: TeacherRepository
): ViewModelProvider.Factory {
    /**
     * isAssignableFrom also matches supertypes such as ViewModel itself, and the unchecked cast to
     * T relies on that check. Any other class throws IllegalArgumentException.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if( modelClass.isAssignableFrom(SubjectEditViewModel::class.java) ) {
            return SubjectEditViewModel(application, plannerRepository,
                subjectRepository, termRepository, teacherRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
