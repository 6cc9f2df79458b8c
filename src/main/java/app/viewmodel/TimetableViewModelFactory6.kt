/*
 * Supplies TimetableViewModel4 to ViewModelProvider, passing the application and the six
 * repositories held at construction into every instance it builds.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.repository.GradeRepository
import app.repository.HolidayRepository
import app.repository.LessonRepository
import app.repository.SubjectRepository
import app.repository.TermRepository
import app.repository.TimetableRepository

/**
 * Builds TimetableViewModel4 from the application and the six repositories; any class it cannot
 * satisfy is rejected.
 */
class TimetableViewModelFactory6(
    private val application: Application,
    private val subjectRepository: SubjectRepository,
    private val gradeRepository: GradeRepository,
    private val termRepository: TermRepository,
    private val timetableRepository: TimetableRepository,
    private val lessonRepository: LessonRepository,
    private val holidayRepository: HolidayRepository
) : ViewModelProvider.AndroidViewModelFactory(application) {
    /**
     * Both overloads route through createViewModel, so CreationExtras are ignored and the result
     * is the same either way; the cast to T is not checked at runtime.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return createViewModel(modelClass) as T
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return createViewModel(modelClass) as T
    }

    private fun createViewModel(modelClass: Class<*>): ViewModel {
        // isAssignableFrom also accepts supertypes, so asking for ViewModel itself returns a
        // TimetableViewModel4.
        if (modelClass.isAssignableFrom(TimetableViewModel4::class.java)) {
            // The repositories are passed by position, so their order must match the parameters of
            // TimetableViewModel4's constructor.
            return TimetableViewModel4(
                application,
                subjectRepository,
                gradeRepository,
                termRepository,
                timetableRepository,
                lessonRepository,
                holidayRepository
            )
        }
        // Any class to which TimetableViewModel4 cannot be assigned ends here, so a wrongly wired
        // provider fails when the view model is created.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
