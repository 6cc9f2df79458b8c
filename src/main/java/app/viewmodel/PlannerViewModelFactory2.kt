/*
 * A ViewModelProvider factory that holds the application and eight repositories and, on create,
 * passes them all in constructor order to a new SubjectDetailsViewModel; a requested class that
 * fails the check makes it throw IllegalArgumentException.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.EventRepository
import app.repository.GradeRepository
import app.repository.HolidayRepository
import app.repository.LessonRepository
import app.repository.PlannerRepository
import app.repository.SubjectRepository
import app.repository.TermRepository
import app.repository.TimetableRepository

/**
 * Supplies SubjectDetailsViewModel with its repositories.
 */
class PlannerViewModelFactory2(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val termRepository: TermRepository,
    private val subjectRepository: SubjectRepository,
    private val gradeRepository: GradeRepository,
    private val eventRepository: EventRepository,
    private val timetableRepository: TimetableRepository,
    private val lessonRepository: LessonRepository,
    private val holidayRepository: HolidayRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The test is on the requested class, so a supertype such as ViewModel passes too and gets
        // a SubjectDetailsViewModel.
        if (modelClass.isAssignableFrom(SubjectDetailsViewModel::class.java)) {
            // The cast is unchecked, but the isAssignableFrom test above means the built instance
            // always fits T.
            @Suppress("UNCHECKED_CAST")
            return SubjectDetailsViewModel(
                application, plannerRepository, termRepository, subjectRepository, gradeRepository,
                eventRepository, timetableRepository, lessonRepository, holidayRepository
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
