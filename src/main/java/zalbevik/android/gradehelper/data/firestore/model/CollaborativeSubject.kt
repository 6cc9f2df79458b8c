package zalbevik.android.gradehelper.data.firestore.model

import zalbevik.android.gradehelper.realm.Subject
import java.time.LocalDateTime

/**
 * A subject of a shared timetable. It lives in its timetable's document (the "subjects" map, keyed
 * by id), so every member sees the same subjects; it belongs to no planner.
 */
class CollaborativeSubject(
    id: String,
    name: String?,
    color: Int,
    val time: LocalDateTime,
) : Subject(id, null, null, null, null, name, color, null, null, time) {

    constructor(subject: Subject) : this(subject.id, subject.name, subject.color, subject.createdOn ?: LocalDateTime.now())

    fun toMap(): Map<String, Any?> = mapOf("name" to name, "color" to color, "time" to time.toString())

    companion object {
        fun fromFirestore(id: String, map: Map<*, *>): CollaborativeSubject = CollaborativeSubject(
            id,
            map["name"] as String?,
            (map["color"] as Number).toInt(),
            (map["time"] as String?)?.let(LocalDateTime::parse) ?: LocalDateTime.MIN,
        )
    }
}
