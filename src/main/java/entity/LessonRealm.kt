package entity

import io.realm.RealmObject
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.realm.Timetable
import java.time.LocalDateTime

/**
 * The stored form of a Lesson. Its occurrences are stored apart, each linked to this row, so
 * toLesson gives a lesson without them.
 */
open class LessonRealm() : RealmObject() {
    var _id: String = ""
    var timetable: Timetable? = null
    var subject: Subject? = null
    var customName: String? = null
    var color: Int? = null
    var room: String? = null
    var note: String? = null
    var teachers: List<Teacher>? = null
    var createdOn: LocalDateTime? = null
    var ownerId: String? = null

    constructor(lesson: Lesson, ownerId: String? = null) : this() {
        _id = lesson.id
        timetable = lesson.timetable
        subject = lesson.subject
        customName = lesson.customName
        color = lesson.color
        room = lesson.room
        note = lesson.note
        teachers = lesson.teachers
        createdOn = lesson.createdOn
        this.ownerId = ownerId
    }

    val id: String get() = _id

    /** Removes the lesson from the store; must run inside a write transaction. */
    fun delete() = deleteFromRealm()

    fun toLesson(): Lesson = Lesson(_id, timetable, subject, customName, color, room, note, teachers, null, createdOn)
}
