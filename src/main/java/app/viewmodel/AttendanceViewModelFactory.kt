/*
 * Builds AttendanceViewModel with the application and both repositories, because the provider
 * cannot supply these constructor arguments by itself.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.AttendanceRepository
import app.repository.PlannerRepository

class AttendanceViewModelFactory(
    private val application: Application,
    private val plannerRepository: PlannerRepository,
    private val attendanceRepository: AttendanceRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // True when modelClass is AttendanceViewModel or one of its supertypes; any other class
        // throws.
        if (modelClass.isAssignableFrom(AttendanceViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return AttendanceViewModel(application, plannerRepository, attendanceRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
