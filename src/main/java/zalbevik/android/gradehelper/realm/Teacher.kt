package zalbevik.android.gradehelper.realm

import kotlinx.serialization.Serializable

/**
 * A teacher of a planner, with contact fields; a flagged teacher is marked in the lists.
 */
@Serializable
data class Teacher(
    var id: String,
    var planner: Planner?,
    var name: String?,
    var isFlagged: Boolean,
    var fields: List<TeacherField>?
) {
    constructor(teacher: Teacher) : this(
        teacher.id, teacher.planner, teacher.name, teacher.isFlagged, teacher.fields?.toList()
    )
}

/** One contact detail of a teacher, such as a mail address. */
@Serializable
data class TeacherField(val type: Type, val value: String) {

    enum class Type(val id: Int) {
        MAIL(0),
        PHONE(1),
        OTHER(2);

        companion object {
            /** An unknown id reads as OTHER, so a field written by a newer version is kept. */
            fun fromId(id: Int): Type = entries.firstOrNull { it.id == id } ?: OTHER
        }
    }
}
