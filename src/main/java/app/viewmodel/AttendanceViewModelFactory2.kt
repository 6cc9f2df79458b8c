/*
 * Builds AttendanceViewModel2 from the stored application and attendance repository when the
 * lifecycle library asks for a ViewModel.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.repository.AttendanceRepository

class AttendanceViewModelFactory2(
    private val application: Application,
    private val attendanceRepository: AttendanceRepository
): ViewModelProvider.AndroidViewModelFactory(application) {

    /**
     * Both create overloads go to createViewModel, so the CreationExtras are ignored and the
     * values given to the constructor are always the ones used.
     */
    override fun <T: ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return createViewModel(modelClass)
    }

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return createViewModel(modelClass)
    }

    private fun <T : ViewModel> createViewModel(modelClass: Class<T>): T {
        if( modelClass.isAssignableFrom(AttendanceViewModel2::class.java) ) {
            return AttendanceViewModel2(application, attendanceRepository) as T
        }
        // Reached for any class that AttendanceViewModel2 cannot be assigned to.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
