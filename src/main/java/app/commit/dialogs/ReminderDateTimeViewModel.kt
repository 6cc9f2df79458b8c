/*
 * Holds the sheet's pending date and time as state flows, defaulting to today and the next whole
 * hour, e.g. 14:37 gives 15:00.
 */
package app.commit.dialogs

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.flow.MutableStateFlow

class ReminderDateTimeViewModel(application: Application) : AndroidViewModel(application) {

    val date = MutableStateFlow(LocalDate.now())
    val time = MutableStateFlow(LocalTime.now().plusHours(1).withMinute(0))

}
