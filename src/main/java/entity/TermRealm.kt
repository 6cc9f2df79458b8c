package entity

import io.realm.RealmObject
import zalbevik.android.gradehelper.realm.Term
import java.time.LocalDate

/**
 * The stored form of a Term, one row per planner and term number; an inactive row holds the place
 * of a number the planner no longer uses.
 */
open class TermRealm() : RealmObject() {
    var _id: String = ""
    var index: Long = 0
    var planner: PlannerRealm? = null
    var name: String? = null
    var startDate: LocalDate? = null
    var endDate: LocalDate? = null
    var isActive: Boolean = true
    var ownerId: String? = null

    constructor(term: Term, ownerId: String?) : this() {
        _id = "${term.planner?.id}/${term.index}"
        index = term.index
        planner = term.planner?.let { PlannerRealm(it, null) }
        name = term.name
        startDate = term.startDate
        endDate = term.endDate
        this.ownerId = ownerId
    }

    val number: Long get() = index

    fun toTerm(): Term = Term(index, planner?.toModel(), name, startDate, endDate)
}
