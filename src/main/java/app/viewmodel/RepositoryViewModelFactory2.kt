/*
 * Builds LessonViewModel2 instances, passing the application and the eight repositories held by
 * the factory to its constructor. Any other requested class is rejected.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.CollaborativeRepository
import app.repository.HolidayRepository
import app.repository.LessonOccurrenceRepo
import app.repository.LessonRepository
import app.repository.PlannerRepository
import app.repository.SubjectRepository
import app.repository.TeacherRepository
import app.repository.TimetableRepository

class RepositoryViewModelFactory2(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val timetableRepository: TimetableRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository,
    private val lessonRepository: LessonRepository,
    private val lessonOccurrenceRepository: LessonOccurrenceRepo,
    private val subjectRepository: SubjectRepository,
    private val teacherRepository: TeacherRepository,
    private val holidayRepository: HolidayRepository,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype of LessonViewModel2, such as ViewModel itself.
        if (!modelClass.isAssignableFrom(LessonViewModel2::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        // The check above is what makes returning LessonViewModel2 as T line up with the requested
        // class.
        @Suppress("UNCHECKED_CAST")
        return LessonViewModel2(
            application,
            plannerRepository,
            timetableRepository,
            collaborativeTimetableRepository,
            lessonRepository,
            lessonOccurrenceRepository,
            subjectRepository,
            teacherRepository,
            holidayRepository
        ) as T
    }
}
