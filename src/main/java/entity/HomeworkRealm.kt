/*
 * Copies a Homework field by field into a Realm row and back again. The constructor wraps the
 * homework's planner in a new PlannerRealm. toHomework rebuilds the model from the row and derives
 * the completed flag from completedAt. It then sets the fields that are not passed to the Homework
 * constructor call on the built object. setDate moves the date and time together.
 */
package entity

import io.realm.RealmObject
import zalbevik.android.gradehelper.realm.Attachment
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Metadata
import zalbevik.android.gradehelper.realm.RemindAt
import zalbevik.android.gradehelper.realm.Subject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * The stored form of a Homework, linked to its planner so it can be looked up by planner id.
 */
open class HomeworkRealm() : RealmObject() {
    var _id: String = ""
    var planner: PlannerRealm? = null
    var subject: Subject? = null
    var title: String = ""
    /**
     * A row made by the no-argument constructor and never filled has LocalDate.MIN here rather
     * than null.
     */
    var dueDate: LocalDate = LocalDate.MIN
    var time: LocalTime? = null
    var note: String? = null
    var createdAt: LocalDateTime? = null
    var completedAt: LocalDateTime? = null
    var isArchived: Boolean = false
    var attachments: List<Attachment>? = null
    var metadata: List<Metadata>? = null
    var remindAtList: List<RemindAt>? = null
    var steps: List<Attachment>? = null
    var ownerId: String? = null

    constructor(homework: Homework, ownerId: String? = null) : this() {
        _id = homework.id
        // The nested PlannerRealm always gets a null ownerId, whatever ownerId this homework row
        // has.
        planner = homework.planner?.let { PlannerRealm(it, null) }
        subject = homework.subject
        title = homework.title
        dueDate = homework.dueDate
        time = homework.time
        note = homework.note
        createdAt = homework.createdAt
        completedAt = homework.completedAt
        isArchived = homework.isArchived
        attachments = homework.attachments
        metadata = homework.metadata
        remindAtList = homework.remindAtList
        steps = homework.steps
        this.ownerId = ownerId
    }

    /** Moves the homework to the day and time of [dateTime]. */
    fun setDate(dateTime: LocalDateTime) {
        dueDate = dateTime.toLocalDate()
        // After this call time is never null, even for midnight, which is stored as 00:00.
        time = dateTime.toLocalTime()
    }

    /**
     * The completed argument is true exactly when completedAt is non-null, so a completion time
     * and the flag cannot disagree.
     */
    fun toHomework(): Homework = Homework(
        _id, planner?.toModel(), subject, title, dueDate, time, completedAt != null, note, createdAt,
        attachments, remindAtList, steps
    ).also {
        // completedAt, metadata and isArchived are not arguments of the call above, so they are
        // copied onto the result here.
        it.completedAt = completedAt
        it.metadata = metadata
        it.isArchived = isArchived
    }
}
