package cache

import io.realm.RealmObject
import zalbevik.android.gradehelper.realm.Reminder

/**
 * The stored form of a Reminder, a copy of it with the owner id of the DAO that wrote it.
 */
open class ReminderRealm() : RealmObject() {
    var _id: String = ""
    var reminder: Reminder? = null
    var ownerId: String? = null

    constructor(reminder: Reminder, ownerId: String? = null) : this() {
        _id = reminder.id
        this.reminder = Reminder(reminder)
        this.ownerId = ownerId
    }

    fun toReminder(): Reminder = Reminder(reminder!!)
}
