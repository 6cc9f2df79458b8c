package model

import io.realm.RealmObject
import zalbevik.android.gradehelper.realm.Teacher

/**
 * The stored form of a Teacher, a copy of it with the owner id of the DAO that wrote it.
 */
open class TeacherRealm() : RealmObject() {
    var _id: String = ""
    var teacher: Teacher? = null
    var ownerId: String? = null

    constructor(teacher: Teacher, ownerId: String?) : this() {
        _id = teacher.id
        this.teacher = Teacher(teacher)
        this.ownerId = ownerId
    }

    fun toTeacher(): Teacher = Teacher(teacher!!)
}
