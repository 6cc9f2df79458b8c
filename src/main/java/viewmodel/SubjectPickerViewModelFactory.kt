package viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.repository.SubjectRepository
import app.repository.TimetableRepository

/**
 * Supplies SubjectPickerViewModel with the subject repository. The timetable repository the
 * picker hands in is not needed by it.
 */
class SubjectPickerViewModelFactory(
    private val application: Application,
    private val subjectRepository: SubjectRepository,
    @Suppress("unused") private val timetableRepository: TimetableRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(SubjectPickerViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SubjectPickerViewModel(application, subjectRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
