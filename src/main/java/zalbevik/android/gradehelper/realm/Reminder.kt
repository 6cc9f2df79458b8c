package zalbevik.android.gradehelper.realm

import android.content.Context
import kotlinx.serialization.Serializable
import serializers.LocalDateSerializer
import serializers.LocalDateTimeSerializer
import serializers.LocalTimeSerializer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * A reminder (a task of its own, without a subject) on date, at time when one is set. weight holds
 * its colour; remindAt lists the reminder offsets picked in the editor.
 */
@Serializable
class Reminder(
    override val id: String,
    override var planner: Planner?,
    override val title: String,
    @Serializable(with = LocalDateSerializer::class) override var date: LocalDate,
    @Serializable(with = LocalTimeSerializer::class) val time: LocalTime?,
    override val note: String?,
    val weight: Int,
    private val completed: Boolean,
    @Serializable(with = LocalDateTimeSerializer::class) override val createdOn: LocalDateTime?,
    val remindAt: List<Int>?,
    override val remindAtList: List<RemindAt>?,
    override val steps: List<Attachment>?
) : Event {
    @Serializable(with = LocalDateTimeSerializer::class)
    var completedAt: LocalDateTime? = if (completed) LocalDateTime.now() else null
    override var metadata: List<Metadata>? = null
    override var isArchived: Boolean = false

    // Copies the lists so the new instance does not share them with the original
    constructor(reminder: Reminder) : this(
        reminder.id, reminder.planner, reminder.title, reminder.date, reminder.time, reminder.note,
        reminder.weight, reminder.isDone, reminder.createdOn, reminder.remindAt?.toList(),
        reminder.remindAtList?.toList(), reminder.steps?.toList()
    ) {
        completedAt = reminder.completedAt
        metadata = reminder.metadata?.toList()
        isArchived = reminder.isArchived
    }

    val color: Int get() = weight
    val startTime: LocalTime? get() = time
    val dateTime: LocalDateTime? get() = time?.let { date.atTime(it) }

    /** Setting true keeps an earlier completion time; false clears it. */
    override var isDone: Boolean
        get() = completedAt != null
        set(value) {
            completedAt = if (value) completedAt ?: LocalDateTime.now() else null
        }

    override fun describe(context: Context): String {
        val dateText = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).format(date)
        return listOfNotNull("$title - $dateText", note?.takeIf { it.isNotBlank() }).joinToString("\n")
    }
}
