/*
 * Groups a nullable start week date, week count, start week and holiday list.
 */
package app.viewmodel

import zalbevik.android.gradehelper.realm.Holiday
import java.time.LocalDate

data class StartWeekDateWithNumberOfWeeksAndStartWeek(
    val startWeekDate: LocalDate?,
    val numberOfWeeks: Int?,
    val startWeek: Int?,
    val holidays: List<Holiday>?
)
