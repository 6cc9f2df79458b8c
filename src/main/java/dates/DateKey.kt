package dates

import java.time.LocalDate

/** A day as a map key: its epoch day. */
fun LocalDate.toKey(): Long = toEpochDay()
