package calendarview

import java.time.LocalDate

/** Told when the [CalendarView] shows another month; the date is a day in that month. */
fun interface OnMonthChangedListener {
    fun onMonthChanged(time: LocalDate)
}
