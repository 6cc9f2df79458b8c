package app.dialog

import androidx.lifecycle.ViewModel
import java.time.LocalDate

/**
 * The title and preselected date of DatePickerBottomSheet, as its caller saves them.
 */
class DatePickerViewModel : ViewModel() {
    var title: String? = null
        private set
    var date: LocalDate? = null
        private set

    fun saveDate(date: LocalDate) {
        this.date = date
    }

    fun saveName(text: String) {
        title = text
    }
}
