package model

import io.realm.RealmObject
import zalbevik.android.gradehelper.realm.Timetable

/**
 * The stored form of a Timetable, a copy of it with the owner id of the DAO that wrote it.
 */
open class RealmTimetable() : RealmObject() {
    var _id: String = ""
    var timetable: Timetable? = null
    var ownerId: String? = null

    constructor(timetable: Timetable, ownerId: String?) : this() {
        _id = timetable.id
        this.timetable = Timetable(timetable)
        this.ownerId = ownerId
    }

    /** Removes the timetable from the store; must run inside a write transaction. */
    fun remove() = deleteFromRealm()

    fun toTimetable(): Timetable = Timetable(timetable!!)
}
