/*
 * Exposes the holidays of the currently selected planner and launches saves and deletes of
 * holidays. The selected planner id preference is switch-mapped to a planner LiveData, which is
 * then turned into a flow. Each newly emitted planner cancels the previous holiday subscription
 * and starts one for that planner's id.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.repository.HolidayRepository
import app.repository.PlannerRepository
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Planner
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

class PlannerViewModel3(
    application: Application,
    private val plannerRepository: PlannerRepository,
    private val holidayRepository: HolidayRepository
) : AndroidViewModel(application) {

    /**
     * Re-queries the repository whenever the selected planner preference emits a new id. The
     * resulting planner may be null, which the holidays flow handles.
     */
    private val plannerLive = plannerRepository.selectedPlannerPref.switchMap { plannerId ->
        plannerById(plannerId)
    }

    // Holidays of the selected planner, or an empty list when no planner is available
    @OptIn(ExperimentalCoroutinesApi::class)
    val holidays = plannerLive.asFlow().transformLatest { planner ->
        emitAll(
            if (planner != null) holidayRepository.getPlannerHolidaysFlow(planner.id)
            else flowOf(emptyList())
        )
    }

    private fun plannerById(plannerId: String): LiveData<Planner?> {
        return plannerRepository.getPlannerOrFirstLiveData(plannerId)
    }

    /**
     * Runs in viewModelScope, so the save is cancelled if the view model is cleared first.
     */
    fun insertHoliday(holiday: Holiday) = viewModelScope.launch {
        holidayRepository.saveHoliday(holiday)
    }

    fun deleteHoliday(holiday: Holiday) = viewModelScope.launch {
        holidayRepository.deleteHoliday(holiday)
    }

}
