package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Transformations
import app.livedata.LiveDataCombiner
import app.livedata.StringPreference
import app.repository.PlannerRepository
import app.repository.TimetableRepository

class TimetableViewModel3(
        application: Application,
        private val plannerRepository: PlannerRepository,
        private val timetableRepository: TimetableRepository
) : AndroidViewModel(application) {

    private val plannerIds : StringPreference = plannerRepository.selectedPlannerPref
    private val timetableIds : StringPreference = timetableRepository.getSelectedTimetableIdPref()

    /**
     * Pairs the planner id with the timetable id for the timetable lookup below.
     */
    private val idPairs = LiveDataCombiner.combineTwo(plannerIds, timetableIds) { v1, v2 ->
        v1 to v2
    }

    /**
     * switchMap stops following the previous planner's LiveData when the id changes.
     */
    private val planners = Transformations.switchMap(plannerIds) { plannerId ->
        plannerRepository.getPlannerLiveData(plannerId)
    }

    /**
     * Returning null leaves the result with no source, so it keeps its last value while either id
     * is null.
     */
    private val timetables = Transformations.switchMap(idPairs) { pair ->
        val plannerId = pair.first ?: return@switchMap null
        val timetableId = pair.second ?: return@switchMap null

        timetableRepository.getTimetableLiveData(plannerId, timetableId)
    }

    fun getPlanners() = planners
    fun getTimetables() = timetables
}
