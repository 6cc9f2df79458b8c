/*
 * Holds the timetable filter choices: terms, weekend and event toggles, reminder times of day, and
 * weekdays. Each choice lives in a private MutableLiveData that is exposed read-only. Setters
 * replace the whole value by assigning value directly, so they must run on the main thread. The
 * toggles start true and all seven weekdays start selected.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.reminders.NotificationPrefs
import zalbevik.android.gradehelper.realm.Term
import java.time.DayOfWeek
import java.time.LocalTime

class TimetableFilterViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * This has no initial value, so observers of terms get nothing until setTerms runs.
     */
    private val _terms  = MutableLiveData<List<Term>>()
    val terms: LiveData<List<Term>> get() = _terms

    private val _showSaturdays = MutableLiveData(true)
    val showSaturdays: LiveData<Boolean> get() = _showSaturdays

    private val _showSundays   = MutableLiveData(true)
    val showSundays: LiveData<Boolean> get() = _showSundays

    private val _showEvents    = MutableLiveData(true)
    val showEvents: LiveData<Boolean> get() = _showEvents

    private val _timesOfDay    = MutableLiveData(NotificationPrefs.defaultTimesOfDay())
    val timesOfDay: LiveData<Set<LocalTime>> get() = _timesOfDay

    private val _daysOfWeek    = MutableLiveData(
        setOf(
            DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY,
            DayOfWeek.FRIDAY, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY
        )
    )
    val daysOfWeek: LiveData<Set<DayOfWeek>> get() = _daysOfWeek

    fun setShowSaturdays(show: Boolean) { _showSaturdays.value = show }
    fun setShowSundays(show: Boolean)   { _showSundays.value   = show }
    fun setShowEvents(show: Boolean)    { _showEvents.value    = show }
    /**
     * toSet stores a new set, so later changes to a mutable argument don't reach the stored value;
     * setTerms does the same with toList.
     */
    fun setTimesOfDay(timesOfDay: Set<LocalTime>)  { _timesOfDay.value  = timesOfDay.toSet() }
    fun setDaysOfWeek(daysOfWeek: Set<DayOfWeek>)  { _daysOfWeek.value  = daysOfWeek.toSet() }
    fun setTerms(terms: List<Term>)           { _terms.value         = terms.toList()      }

    companion object
}
