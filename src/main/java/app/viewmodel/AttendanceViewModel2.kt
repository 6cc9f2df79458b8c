/*
 * Exposes one planner's attendance records and the user's absence and delay limits to the UI.
 * Calling setPlanner re-points attendanceByPlanner to the repository stream for that planner's id.
 * Updates and deletes go straight to the repository as suspend calls, so callers need a coroutine.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import app.livedata.IntPreference
import app.livedata.LiveDataCombiner.combineTwo
import app.planner.storage.Attendance
import app.repository.AttendanceRepository
import settings.AppSettings
import zalbevik.android.gradehelper.realm.Planner

class AttendanceViewModel2(
    application: Application,
    private val attendanceRepository: AttendanceRepository
) : AndroidViewModel(application) {
    private val planner = MutableLiveData<Planner>()

    private val maxAbsences = IntPreference(AppSettings.getPreferences(application), "maxAbs", 14)
    private val maxDelays = IntPreference(AppSettings.getPreferences(application), "maxDelays", 14)

    /**
     * A null planner maps to no source. The output then stops following the previous planner and
     * keeps its last list.
     */
    private val _attendanceByPlanner: LiveData<List<Attendance>> = planner.switchMap {
        attendanceForPlanner(it)
    }
    val attendanceByPlanner
        get() = _attendanceByPlanner

    /**
     * The first value is the absence limit and the second is the delay limit; both are typed
     * nullable.
     */
    private val _limits: LiveData<Pair<Int?, Int?>> =
        combineTwo(maxAbsences, maxDelays) { a, b -> Pair(a, b) }
    val limits
        get() = _limits

    fun setPlanner(value: Planner?) {
        planner.value = value
    }

    suspend fun updateAttendance(entry: Attendance) = attendanceRepository.syncAttendance(entry)

    suspend fun deleteAttendance(entry: Attendance) = attendanceRepository.deleteAttendance(entry)

    private fun attendanceForPlanner(planner: Planner?) = planner?.let {
        attendanceRepository.observeAttendances(it.id)
    }
}
