package model

import io.realm.RealmObject
import zalbevik.android.gradehelper.realm.Exam

/**
 * The stored form of an Exam, a copy of it with the owner id of the DAO that wrote it.
 */
open class ExamRealm() : RealmObject() {
    var _id: String = ""
    var exam: Exam? = null
    var ownerId: String? = null

    constructor(exam: Exam, ownerId: String? = null) : this() {
        _id = exam.id
        this.exam = Exam(exam)
        this.ownerId = ownerId
    }

    fun toExam(): Exam = Exam(exam!!)
}
