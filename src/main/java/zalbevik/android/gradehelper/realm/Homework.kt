/*
 * Homework is the Event kind with a due date, serialized by kotlinx.serialization using the given
 * date and time serializers. Completion is stored as a timestamp: the constructor's done flag only
 * seeds completedAt, and isDone is derived from it afterwards. The copy constructor duplicates the
 * lists and carries over the fields the primary constructor does not take. Event's generic members
 * such as date and createdOn map onto dueDate and createdAt.
 */
package zalbevik.android.gradehelper.realm

import android.content.Context
import kotlinx.serialization.Serializable
import serializers.LocalDateSerializer
import serializers.LocalDateTimeSerializer
import serializers.LocalTimeSerializer
import zalbevik.android.gradehelper.R
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Homework due on dueDate, at time when one is set. It is done from the moment completedAt holds.
 */
@Serializable
class Homework(
    override val id: String,
    override var planner: Planner?,
    var subject: Subject?,
    override val title: String,
    @Serializable(with = LocalDateSerializer::class) var dueDate: LocalDate,
    @Serializable(with = LocalTimeSerializer::class) val time: LocalTime?,
    private val done: Boolean,
    override val note: String?,
    @Serializable(with = LocalDateTimeSerializer::class) val createdAt: LocalDateTime?,
    val attachments: List<Attachment>?,
    override val remindAtList: List<RemindAt>?,
    override val steps: List<Attachment>?
) : Event {
    /**
     * A true done stores the moment of construction as the completion time.
     */
    @Serializable(with = LocalDateTimeSerializer::class)
    var completedAt: LocalDateTime? = if (done) LocalDateTime.now() else null
    /**
     * metadata and isArchived are not constructor parameters, so a copy must set them itself.
     */
    override var metadata: List<Metadata>? = null
    override var isArchived: Boolean = false

    // Copies the lists so the new instance does not share them with the original
    constructor(homework: Homework) : this(
        homework.id, homework.planner, homework.subject, homework.title, homework.dueDate, homework.time,
        homework.isDone, homework.note, homework.createdAt, homework.attachments?.toList(),
        homework.remindAtList?.toList(), homework.steps?.toList()
    ) {
        // The primary call passed isDone and so stamped the current time; this restores the
        // original's completion timestamp.
        completedAt = homework.completedAt
        metadata = homework.metadata?.toList()
        isArchived = homework.isArchived
    }

    override val date: LocalDate get() = dueDate
    override val createdOn: LocalDateTime? get() = createdAt
    val startTime: LocalTime? get() = time
    /**
     * Null without a time; for example, a due day with time 08:00 gives that day at 08:00.
     */
    val dateTime: LocalDateTime? get() = time?.let { dueDate.atTime(it) }

    /** Setting true keeps an earlier completion time; false clears it. */
    override var isDone: Boolean
        get() = completedAt != null
        set(value) {
            // For example, homework completed at 09:00 keeps 09:00 when set to true again.
            completedAt = if (value) completedAt ?: LocalDateTime.now() else null
        }

    fun getRemindAt(): List<RemindAt>? = remindAtList

    override fun describe(context: Context): String {
        // SHORT uses the default locale's compact date form.
        val dateText = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).format(dueDate)
        // listOfNotNull drops a missing or blank subject and note, so the text has two to four
        // lines: the label with the date, then the title, subject and note.
        return listOfNotNull(
            "${context.getString(R.string.label_homework_sing)} - $dateText",
            title,
            subject?.name?.takeIf { it.isNotBlank() },
            note?.takeIf { it.isNotBlank() }
        ).joinToString("\n")
    }
}
