package entity

import app.planner.storage.Attendance
import io.realm.RealmObject

/**
 * The stored form of an Attendance entry, a copy of it with the owner id of the DAO that wrote it.
 */
open class AttendanceRealm() : RealmObject() {
    var _id: String = ""
    var attendance: Attendance? = null
    var ownerId: String? = null

    constructor(attendance: Attendance, ownerId: String?) : this() {
        _id = attendance.id
        this.attendance = attendance.copy()
        this.ownerId = ownerId
    }

    fun toAttendance(): Attendance = attendance!!.copy()
}
