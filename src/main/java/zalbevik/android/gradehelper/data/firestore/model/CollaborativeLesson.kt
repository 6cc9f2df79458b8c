package zalbevik.android.gradehelper.data.firestore.model

import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import java.time.LocalDateTime

/**
 * A lesson of a shared timetable: collaborativeTimetables/{timetableId}/collaborativeLessons/{id}.
 * Its subject is one of the timetable's subjects, named by "subjectId"; "timetableId" lets a
 * collection-group query find the lessons of the user's timetables.
 */
class CollaborativeLesson(lesson: Lesson) : Lesson(lesson) {

    init {
        // Lesson's copy keeps plain occurrences; shared ones stay shared.
        occurrences = lesson.occurrences?.map {
            if (it is CollaborativeLessonOccurrence) CollaborativeLessonOccurrence(it) else LessonOccurrence(it)
        }
    }

    @JvmName("assignOccurrences")
    fun setOccurrences(list: List<CollaborativeLessonOccurrence>?) {
        occurrences = list
    }

    fun toMap(): Map<String, Any?> = mapOf(
        "timetableId" to timetable?.id,
        "subjectId" to subject?.id,
        "customName" to customName,
        "color" to color,
        "room" to room,
        "note" to note,
        "createdOn" to createdOn?.toString(),
    )

    companion object {
        fun fromFirestore(id: String, timetable: CollaborativeTimetable, map: Map<String, Any?>): CollaborativeLesson =
            CollaborativeLesson(
                Lesson(
                    id, timetable, (map["subjectId"] as String?)?.let { timetable.subjects[it] },
                    map["customName"] as String?, (map["color"] as Number?)?.toInt(), map["room"] as String?,
                    map["note"] as String?, null, null, (map["createdOn"] as String?)?.let(LocalDateTime::parse)
                )
            )
    }
}
