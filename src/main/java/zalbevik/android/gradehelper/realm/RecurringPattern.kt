package zalbevik.android.gradehelper.realm

import android.content.Context
import kotlinx.serialization.Serializable
import serializers.LocalDateSerializer
import zalbevik.android.gradehelper.R
import java.text.MessageFormat
import java.time.LocalDate

/**
 * How a lesson occurrence repeats: every interval + 1 days, weeks, months or years from its date
 * (interval 0 repeats every unit), until endDate when one is set. A weekly pattern may name the
 * weekdays it falls on (1 = Monday).
 */
@Serializable
data class RecurringPattern(
    var frequency: Frequency,
    var interval: Int,
    @Serializable(with = LocalDateSerializer::class) var endDate: LocalDate? = null,
    var weekdays: Set<Int>? = null
) : java.io.Serializable {

    /** The repeat distance as text, such as "2 weeks" or "1 day". */
    fun label(context: Context): String {
        val count = interval + 1
        return "$count " + MessageFormat.format(context.getString(frequency.unitRes), count)
    }

    fun getDescription(context: Context): String = label(context)

    enum class Frequency(val unitRes: Int) {
        DAILY(R.string.format_days),
        WEEKLY(R.string.format_weeks),
        MONTHLY(R.string.format_months),
        YEARLY(R.string.format_years)
    }
}
