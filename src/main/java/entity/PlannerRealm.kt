package entity

import io.realm.RealmObject
import zalbevik.android.gradehelper.realm.Planner
import java.time.LocalDateTime

/**
 * The stored form of a Planner. ownerId is the id of the user or planner the writing DAO stands
 * for.
 */
open class PlannerRealm() : RealmObject() {
    var _id: String = ""
    var name: String? = null
    var createdOn: LocalDateTime? = null
    var ownerId: String? = null

    constructor(planner: Planner, ownerId: String?) : this() {
        _id = planner.id
        name = planner.name
        createdOn = planner.createdOn
        this.ownerId = ownerId
    }

    val planner: Planner get() = toModel()

    fun toModel(): Planner = Planner(_id, name, createdOn)
}
