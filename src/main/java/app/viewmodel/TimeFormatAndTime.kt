/*
 * Turns a time, stored as either a period number or minutes, into display text chosen by its unit.
 */
package app.viewmodel

import android.content.Context

import app.livedata.OrdinalFormatter
import app.livedata.TimeFormatter

import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Timetable.DurationUnit

import java.util.Locale

data class TimeFormatAndTime(
    val timeFormat: DurationUnit?,
    val timeInMinutes: Long?,
    val timeInPeriods: Int?
) {
    fun formatTime(context: Context, locale: Locale): String? {
        // Any unit other than PERIOD, including null, uses the minutes value. A null value for the
        // chosen unit gives null. For example, PERIOD with 3 fills the period string resource with
        // the ordinal formatter's text for 3.
        return when (timeFormat) {
            DurationUnit.PERIOD -> {
                timeInPeriods?.let {
                    String.format(
                        context.getString(R.string.home_classes_period_format),
                        OrdinalFormatter.format(it, locale)
                    )
                }
            }
            else -> {
                // The minutes are narrowed from Long to Int before formatting.
                timeInMinutes?.let { TimeFormatter.format(context, locale, it.toInt()) }
            }
        }
    }
}
