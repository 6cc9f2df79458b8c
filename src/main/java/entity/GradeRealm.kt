package entity

import app.planner.storage.Grade
import io.realm.RealmObject

/**
 * The stored form of a Grade, a copy of it with the owner id of the DAO that wrote it.
 */
open class GradeRealm() : RealmObject() {
    var _id: String = ""
    var grade: Grade? = null
    var ownerId: String? = null

    constructor(grade: Grade, ownerId: String?) : this() {
        _id = grade.id
        this.grade = grade.copy()
        this.ownerId = ownerId
    }

    val id: String get() = _id

    fun toGrade(): Grade = grade!!.copy()
}
