package dao2

import app.planner.storage.RealmManager
import io.realm.Realm

/**
 * The DAO Realm.stepDao() hands out. An event's steps are stored inside the event itself (see
 * HomeworkDao, ExamDao and ReminderDao), so this DAO has no operations of its own.
 */
class StepDao : RealmDao {
    constructor(realmApp: RealmManager) : super(realmApp)
    constructor(realm: Realm, ownerId: String?) : super(realm, ownerId)
}
