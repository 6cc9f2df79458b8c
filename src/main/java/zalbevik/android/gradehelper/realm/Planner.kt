package zalbevik.android.gradehelper.realm

import kotlinx.serialization.Serializable
import serializers.LocalDateTimeSerializer
import java.time.LocalDateTime

/**
 * A planner groups everything else (terms, subjects, timetables, events); its id is the owner id
 * the stores file the rest under.
 */
@Serializable
data class Planner(
    val id: String,
    var name: String?,
    @Serializable(with = LocalDateTimeSerializer::class) val createdOn: LocalDateTime?
) {
    val plannerId: String get() = id
}
