/*
 * Keeps the editable state of one holiday form. The name is LiveData, and the start date, end date
 * and all-day flag are StateFlows, exposed read-only through the getters. loadHolidayById fills
 * all four fields from a stored holiday and remembers that holiday. The setters change one field
 * each. createHoliday and saveHoliday read the current values to build the holiday they pass to
 * the holiday repository. saveHoliday needs an earlier load that found a holiday, while
 * createHoliday needs only a selected planner.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.repository.HolidayRepository
import app.repository.PlannerRepository
import zalbevik.android.gradehelper.realm.Holiday
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.util.UUID

class HolidayViewModel(
    application: Application,
    private val plannerRepository: PlannerRepository,
    private val holidayRepository: HolidayRepository
) : AndroidViewModel(application) {

    private var currentHoliday : Holiday? = null
    private val holidayNameData = MutableLiveData<String>()
    private val holidayNameFlow : LiveData<String> get() = holidayNameData

    /**
     * The form starts today and ends seven days later. Created on the 1st, it runs to the 8th
     * until the dates are changed.
     */
    private val startDate : MutableStateFlow<LocalDate> = MutableStateFlow(LocalDate.now())
    private val startDateFlow : StateFlow<LocalDate> get() = startDate

    private val endDate : MutableStateFlow<LocalDate> = MutableStateFlow(
        LocalDate.now().plusDays(7)
    )
    private val endDateFlow : StateFlow<LocalDate> get() = endDate

    private val allDay : MutableStateFlow<Boolean> = MutableStateFlow(true)
    private val allDayFlow : StateFlow<Boolean> get() = allDay

    suspend fun createHoliday(name: String) : Boolean {
        // Without a selected planner nothing is built and the caller gets false.
        val planner = plannerRepository.getSelectedPlanner() ?: return false

        // A fresh random id is made on each call, so two calls with the same name build two
        // distinct holidays.
        val id = UUID.randomUUID().toString()
        val holiday = Holiday(id, planner, name, startDate.value, endDate.value, allDay.value)

        val documentId = holidayRepository.getHolidayDocumentId(holiday)
        // Success means only that the repository returned a document id for this holiday.
        return documentId != null
    }

    /**
     * The returned Job lets callers wait until the fields are filled. If no holiday matches, every
     * field and currentHoliday keep their earlier values.
     */
    fun loadHolidayById(holidayId: String) : Job {
        return viewModelScope.launch {
            holidayRepository.findHoliday(plannerRepository.getSelectedPlannerId(), holidayId)
                ?.also { holiday ->
                    currentHoliday = holiday
                    // viewModelScope runs on the main dispatcher, so setting LiveData.value
                    // directly is allowed here.
                    holidayNameData.value = holiday.name
                    startDate.value = holiday.startDate
                    endDate.value = holiday.endDate
                    allDay.value = holiday.allDay
                }
        }
    }

    fun setEndDate(endDate: LocalDate) {
        this.endDate.value = endDate
    }

    fun setAllDay(allDay: Boolean) {
        this.allDay.value = allDay
    }

    fun setStartDate(startDate: LocalDate) {
        this.startDate.value = startDate
    }

    fun getEndDate() : StateFlow<LocalDate> {
        return endDateFlow
    }

    fun getHolidayName() : LiveData<String> {
        return holidayNameFlow
    }

    fun getAllDay() : StateFlow<Boolean> {
        return allDayFlow
    }

    fun getStartDate() : StateFlow<LocalDate> {
        return startDateFlow
    }

    /**
     * Returns false when nothing is loaded or the name is blank. Otherwise it saves a copy of the
     * loaded holiday filled from the form: the loaded one stays as the lists hold it, so they see
     * the change.
     */
    suspend fun saveHoliday(name: String) : Boolean {
        val holiday = currentHoliday?.copy() ?: return false

        if (name.isBlank())
            return false

        holiday.name = name
        holiday.startDate = startDate.value
        holiday.endDate = endDate.value
        holiday.allDay = allDay.value

        // The repository's result is returned unchanged as this method's result.
        return holidayRepository.saveHolidayWithFirestoreSync(holiday)
    }

}
