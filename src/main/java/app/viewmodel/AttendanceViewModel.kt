/*
 * Holds the fields of an attendance form (category, date, time, excused flag, remarks) as LiveData
 * for the UI to observe, and writes attendance records through the repositories for the currently
 * selected planner. loadAttendance fills the fields from a stored record and remembers its id.
 * saveAttendance needs that id, so it only works after a load has found a record. addAttendance
 * gives the record a fresh random id and needs no load. Both write paths return false when no
 * planner is selected.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.planner.storage.Attendance
import app.planner.storage.Attendance.AttendanceCategory
import app.repository.AttendanceRepository
import app.repository.PlannerRepository
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AttendanceViewModel(
    application: Application,
    private val plannerRepository: PlannerRepository,
    private val attendanceRepository: AttendanceRepository
) : AndroidViewModel(application) {

    /**
     * These fields hold no value until a setter or loadAttendance sets them; excused has no setter
     * here, so only loadAttendance fills it.
     */
    private val categoryLiveData = MutableLiveData<AttendanceCategory>()
    private val dateLiveData = MutableLiveData<LocalDate>()
    private val timeLiveData = MutableLiveData<LocalTime>()
    private val excusedLiveData = MutableLiveData<Boolean>()
    private val remarksLiveData = MutableLiveData<String>()

    /**
     * getCategories returns this same array instance on every call, with the categories in this
     * order.
     */
    private val categories = arrayOf(
        AttendanceCategory.ABSENT,
        AttendanceCategory.TARDY,
        AttendanceCategory.LEFT_EARLY
    )

    /**
     * Id of the record found by the last successful loadAttendance; while it is null,
     * saveAttendance returns false.
     */
    private var attendanceId: String? = null

    fun getCategories(): Array<AttendanceCategory> {
        return categories
    }

    fun getCategoryLiveData(): LiveData<AttendanceCategory> {
        return categoryLiveData
    }

    fun getDateLiveData(): LiveData<LocalDate> {
        return dateLiveData
    }

    fun getTimeLiveData(): LiveData<LocalTime> {
        return timeLiveData
    }

    fun getExcusedLiveData(): LiveData<Boolean> {
        return excusedLiveData
    }

    fun getRemarksLiveData(): LiveData<String> {
        return remarksLiveData
    }

    /**
     * Assigning value directly must happen on the main thread, as with the other setters except
     * setRemarks.
     */
    fun setCategory(category: AttendanceCategory) {
        categoryLiveData.value = category
    }

    fun setDate(date: LocalDate) {
        dateLiveData.value = date
    }

    fun setTime(time: LocalTime) {
        timeLiveData.value = time
    }

    /**
     * postValue may be called from any thread, but the update reaches observers later on the main
     * thread, so an immediate read can still see the old text.
     */
    fun setRemarks(remarks: String) {
        remarksLiveData.postValue(remarks)
    }

    /**
     * Overwrites any id and planner already on the passed object; success means insertAttendance
     * returned a non-null result.
     */
    suspend fun addAttendance(attendance: Attendance): Boolean {
        val planner = plannerRepository.getSelectedPlanner() ?: return false
        attendance.id = UUID.randomUUID().toString()
        attendance.planner = planner
        val created = attendanceRepository.insertAttendance(attendance) != null
        return created
    }

    /**
     * Runs in viewModelScope, so it is cancelled when the ViewModel is cleared. If no planner is
     * selected or no record is found, the fields and attendanceId keep their old values. Null
     * remarks become an empty string.
     */
    fun loadAttendance(id: String): Job = viewModelScope.launch {
        val planner = plannerRepository.getSelectedPlanner() ?: return@launch
        val existing = attendanceRepository.findAttendance(planner.id, id) ?: return@launch
        attendanceId = existing.id
        categoryLiveData.value = existing.category
        dateLiveData.value = existing.datetime.toLocalDate()
        timeLiveData.value = existing.datetime.toLocalTime()
        excusedLiveData.value = existing.excused
        remarksLiveData.value = existing.remarks ?: ""
    }

    suspend fun saveAttendance(attendance: Attendance): Boolean {
        val planner = plannerRepository.getSelectedPlanner() ?: return false
        // Only an attendance previously loaded through loadAttendance can be saved
        val id = attendanceId ?: return false
        // The loaded id replaces whatever id the caller set, so the save always targets the record
        // that was loaded.
        attendance.id = id
        attendance.planner = planner
        val saved = attendanceRepository.pushAttendance(attendance)
        return saved
    }
}
