/*
 * Builds the LessonsViewModel for a ViewModelProvider, passing in the application and six
 * repositories for subjects, timetables, collaborative timetables, lessons, lesson occurrences and
 * holidays. Only that class, or a supertype of it, is accepted.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.CollaborativeRepository
import app.repository.HolidayRepository
import app.repository.LessonOccurrenceRepo
import app.repository.LessonRepository
import app.repository.SubjectRepository
import app.repository.TimetableRepository

class SubjectViewModelFactory2(
    private val application: Application,
    private val subjectRepository: SubjectRepository,
    private val timetableRepository: TimetableRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository,
    private val lessonRepository: LessonRepository,
    private val lessonOccurrenceRepository: LessonOccurrenceRepo,
    private val holidayRepository: HolidayRepository
)  : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return if (modelClass.isAssignableFrom(LessonsViewModel::class.java)) {
            // The arguments are positional, so their order must match the LessonsViewModel
            // constructor. The collaborative repository goes fourth, between the timetable and
            // lesson repositories.
            LessonsViewModel(
                application,
                subjectRepository,
                timetableRepository,
                collaborativeTimetableRepository,
                lessonRepository,
                lessonOccurrenceRepository,
                holidayRepository
            ) as T
        } else {
            // A request for any other class fails here and never returns a wrongly typed object.
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
