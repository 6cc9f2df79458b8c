package app.commit.dialogs

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.time.LocalTime

/**
 * Holds the start time and duration (minutes) picked in TimeSlotDialogFragment.
 */
class TimeSlotViewModel : ViewModel() {
    val startTime = MutableLiveData<LocalTime?>()
    val duration = MutableLiveData<Int?>()
}
