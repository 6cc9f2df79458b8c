package dates

import java.time.LocalDate

/** The key a date is filed under in maps keyed by day, such as a lesson occurrence's exceptions: ISO yyyy-MM-dd. */
fun LocalDate.toKey(): String = toString()
