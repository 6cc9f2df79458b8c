/*
 * Gives ViewModelProvider a factory that builds the planner view model from the application and
 * the repositories held in its fields. The provider calls create with the requested class. A
 * matching class gets a new instance on each call, and any other class throws.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.CollaborativeRepository
import app.repository.EventRepository
import app.repository.HolidayRepository
import app.repository.LessonRepository
import app.repository.PlannerRepository
import app.repository.TimetableRepository

/**
 * Builds only PlannerViewModel4, handing it all six repositories.
 */
class RepositoryViewModelFactory(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val eventRepository: EventRepository,
    private val timetableRepository: TimetableRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository,
    private val lessonRepository: LessonRepository,
    private val holidayRepository: HolidayRepository
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This matches when modelClass is PlannerViewModel4 or one of its supertypes, so the
        // instance fits the requested type.
        if (modelClass.isAssignableFrom(PlannerViewModel4::class.java)) {
            // The cast cannot be checked at runtime because T is erased, so the isAssignableFrom
            // test above is the only thing that makes it correct.
            @Suppress("UNCHECKED_CAST")
            return PlannerViewModel4(
                application, plannerRepository, eventRepository,
                timetableRepository, collaborativeTimetableRepository, lessonRepository, holidayRepository
            ) as T
        }
        // Because the factory throws instead of returning a default, using it for the wrong view
        // model fails at the first request.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
