package zalbevik.android.gradehelper.realm

import kotlinx.serialization.Serializable
import serializers.LocalDateSerializer
import java.time.LocalDate

/**
 * A holiday of a planner, from startDate to endDate with both days included. Timetables skip the
 * days it covers.
 */
@Serializable
data class Holiday(
    val id: String,
    var planner: Planner?,
    var name: String?,
    @Serializable(with = LocalDateSerializer::class) var startDate: LocalDate,
    @Serializable(with = LocalDateSerializer::class) var endDate: LocalDate,
    var allDay: Boolean
) {
    /** A holiday needs a name and must not end before it starts. */
    fun isValid(): Boolean = !name.isNullOrBlank() && !endDate.isBefore(startDate)
}
