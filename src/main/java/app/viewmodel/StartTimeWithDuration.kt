/*
 * Holds an optional start time together with an optional duration.
 */
package app.viewmodel

import java.time.LocalTime

data class StartTimeWithDuration(
    val startTime: LocalTime?,
    val duration: Int?
)
