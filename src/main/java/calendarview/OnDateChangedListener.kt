package calendarview

import java.time.LocalDate

/** Told when the user selects a day in the [CalendarView]. */
fun interface OnDateChangedListener {
    fun onDateSelected(date: LocalDate)
}
