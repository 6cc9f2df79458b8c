package model

import io.realm.RealmObject
import zalbevik.android.gradehelper.realm.Holiday

/**
 * The stored form of a Holiday, a copy of it with the owner id of the DAO that wrote it.
 */
open class RealmHoliday() : RealmObject() {
    var _id: String = ""
    var holiday: Holiday? = null
    var ownerId: String? = null

    constructor(holiday: Holiday, ownerId: String?) : this() {
        _id = holiday.id
        this.holiday = holiday.copy()
        this.ownerId = ownerId
    }

    /** Holidays sort by their first day, then by name. */
    fun sortKey(): String = "${holiday!!.startDate}|${holiday!!.name.orEmpty()}"

    fun toHoliday(): Holiday = holiday!!.copy()
}
