package entity

import io.realm.RealmObject
import zalbevik.android.gradehelper.realm.Subject

/**
 * The stored form of a Subject, a copy of it with the owner id of the DAO that wrote it.
 */
open class SubjectRealm() : RealmObject() {
    var _id: String = ""
    var subject: Subject? = null
    var ownerId: String? = null

    constructor(subject: Subject, ownerId: String?) : this() {
        _id = subject.id
        this.subject = Subject(subject)
        this.ownerId = ownerId
    }

    /** Removes the subject from the store; must run inside a write transaction. */
    fun delete() = deleteFromRealm()

    fun toSubject(): Subject = Subject(subject!!)
}
