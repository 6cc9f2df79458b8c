package zalbevik.android.gradehelper.realm

import android.content.Context
import kotlinx.serialization.Serializable
import serializers.LocalDateSerializer
import serializers.LocalDateTimeSerializer
import serializers.LocalTimeSerializer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * An agenda entry of a planner. Homework, Exam and Reminder are its only kinds, so a `when` over
 * them needs no else branch.
 */
sealed interface Event {
    val id: String
    var planner: Planner?
    val title: String
    val date: LocalDate
    val note: String?
    var metadata: List<Metadata>?
    val remindAtList: List<RemindAt>?
    val steps: List<Attachment>?
    var isArchived: Boolean
    val createdOn: LocalDateTime?
    val isDone: Boolean

    /** A plain-text summary for sharing. */
    fun describe(context: Context): String
}

/** A moment to be reminded of an event at. */
@Serializable
data class RemindAt(
    @Serializable(with = LocalDateSerializer::class) val date: LocalDate,
    @Serializable(with = LocalTimeSerializer::class) val time: LocalTime
)

/** A step of an event; date is the moment it was ticked off, null while it is open. */
@Serializable
data class Attachment(
    val title: String?,
    @Serializable(with = LocalDateTimeSerializer::class) val date: LocalDateTime?
) {
    val time: LocalDateTime? get() = date
}

/** A file or link attached to an event: value is the file path or the address. */
@Serializable
data class Metadata(val type: MetadataType, val value: String) {
    val url: String get() = value

    enum class MetadataType(val key: String) {
        IMAGE("image"),
        PDF("pdf"),
        URL("url");

        companion object {
            /** The type with this key or name, any case; null when none matches. */
            fun fromName(name: String): MetadataType? =
                entries.firstOrNull { it.key.equals(name, true) || it.name.equals(name, true) }
        }
    }
}
