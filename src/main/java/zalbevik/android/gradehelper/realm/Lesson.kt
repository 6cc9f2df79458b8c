package zalbevik.android.gradehelper.realm

import kotlinx.serialization.Serializable
import serializers.LocalDateTimeSerializer
import java.time.LocalDateTime

/**
 * A lesson of a timetable: a subject, or a custom name when it has none, with the occurrences
 * that place it in the week.
 */
@Serializable
open class Lesson(
    val id: String,
    var timetable: Timetable?,
    var subject: Subject?,
    var customName: String?,
    var color: Int?,
    var room: String?,
    var note: String?,
    var teachers: List<Teacher>?,
    var occurrences: List<LessonOccurrence>?,
    @Serializable(with = LocalDateTimeSerializer::class) val createdOn: LocalDateTime?
) {
    constructor(lesson: Lesson) : this(
        lesson.id, lesson.timetable, lesson.subject, lesson.customName, lesson.color, lesson.room,
        lesson.note, lesson.teachers?.toList(), lesson.occurrences?.map { LessonOccurrence(it) }, lesson.createdOn
    )

    /** The subject's name, else the custom name. */
    val name: String? get() = subject?.name ?: customName
    val title: String? get() = name
    val location: String? get() = room
    val subjectId: String? get() = subject?.id
}
