package dates

import java.time.format.DateTimeFormatter

/** Date formatters of the agenda and its widgets, in the default locale. */
object DateFormatters {
    /** Short weekday name, "Mon". */
    val weekdayFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE")

    /** Day and month, "12 Mar". */
    val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM")

    /** Day, month and year, "12 Mar 2027". */
    val yearDateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy")

    /** Day of the month, "12". */
    val dayOfMonthFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("d")
}
