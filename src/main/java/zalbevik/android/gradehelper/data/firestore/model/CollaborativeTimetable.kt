/*
 * Turns a shared timetable into the map of its document and back. toMap flattens the Timetable
 * fields plus the subjects and the roles, writing dates as ISO-8601 text and enums by name.
 * fromFirestore rebuilds a plain Timetable from those fields, then wraps it with the parsed
 * subjects and roles. The constructor's defaults take the subjects and roles of the timetable
 * passed in when that one is already shared, so copying it keeps them.
 */
package zalbevik.android.gradehelper.data.firestore.model

import zalbevik.android.gradehelper.realm.Timetable
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * A timetable shared between users: the document collaborativeTimetables/{id}. Its members are
 * kept under roles.<uid>.role ("owner", "writer" or "reader"), its subjects in the map "subjects";
 * its lessons sit in the subcollection collaborativeLessons. It belongs to no planner.
 */
class CollaborativeTimetable(
    timetable: Timetable,
    val subjects: Map<String, CollaborativeSubject> = (timetable as? CollaborativeTimetable)?.subjects.orEmpty(),
    /** The role of each member, by uid. */
    val collaborators: Map<String, String> = (timetable as? CollaborativeTimetable)?.collaborators.orEmpty(),
) : Timetable(timetable) {

    /**
     * False for a uid that has no role or has any role other than "owner".
     */
    fun isOwner(uid: String): Boolean = collaborators[uid] == OWNER

    /**
     * Keeps the roles and replaces only the subjects; with no argument it is a plain copy.
     */
    fun copy(subjects: Map<String, CollaborativeSubject> = this.subjects): CollaborativeTimetable =
        CollaborativeTimetable(this, subjects, collaborators)

    /** The document's fields; dates as ISO-8601 text, which fromFirestore parses back. */
    fun toMap(): Map<String, Any?> = mapOf(
        "name" to name,
        "color" to color,
        "durationUnit" to durationUnit.name,
        "periodsPerDay" to periodsPerDay,
        "createdOn" to createdOn.toString(),
        "type" to type.name,
        "selectedDate" to selectedDate?.toString(),
        "periodLength" to periodLength,
        "weeksCount" to weeksCount,
        "startDate" to startDate?.toString(),
        "currentWeekIndex" to currentWeekIndex,
        "weekNames" to weekNames.mapKeys { it.key.toString() },
        "shiftLength" to shiftLength,
        "shiftStartDay" to shiftStartDay.toString(),
        "daysOfWeek" to daysOfWeek,
        "endDate" to endDate?.toString(),
        "subjects" to subjects.mapValues { it.value.toMap() },
        "roles" to collaborators.mapValues { mapOf("role" to it.value) },
    )

    companion object {
        const val OWNER = "owner"

        fun fromFirestore(id: String, map: Map<String, Any?>): CollaborativeTimetable {
            // A missing key gives null and each caller picks its default, e.g. weeksCount falls
            // back to 1 and color to 0.
            fun int(key: String) = (map[key] as Number?)?.toInt()
            fun date(key: String) = (map[key] as String?)?.let(LocalDate::parse)
            // A missing createdOn becomes LocalDateTime.MIN; shiftStartDay below falls back to its
            // date.
            val createdOn = (map["createdOn"] as String?)?.let(LocalDateTime::parse) ?: LocalDateTime.MIN
            // durationUnit and type are required and must match an enum name. weekNames keys were
            // written as text, so "2" is read back as week 2.
            val timetable = Timetable(
                id, null, map["name"] as String?, int("color") ?: 0,
                Timetable.DurationUnit.valueOf(map["durationUnit"] as String),
                int("periodsPerDay") ?: 0, createdOn,
                Timetable.Type.valueOf(map["type"] as String),
                date("selectedDate"), int("periodLength"), int("weeksCount") ?: 1, date("startDate"),
                int("currentWeekIndex") ?: 0,
                (map["weekNames"] as Map<*, *>?).orEmpty().entries
                    .associate { (k, v) -> k.toString().toInt() to v.toString() },
                int("shiftLength") ?: 0, date("shiftStartDay") ?: createdOn.toLocalDate(),
                (map["daysOfWeek"] as List<*>?).orEmpty().map { (it as Number).toInt() },
            ).apply { endDate = date("endDate") }
            // Each subject's id is its key in the map.
            val subjects = (map["subjects"] as Map<*, *>?).orEmpty().entries
                .associate { (k, v) -> k.toString() to CollaborativeSubject.fromFirestore(k.toString(), v as Map<*, *>) }
            // Unwraps roles.<uid>.role; a uid whose entry lacks a text role is dropped, so {"u1":
            // {"role": "writer"}, "u2": {}} gives {u1=writer}.
            val roles = (map["roles"] as Map<*, *>?).orEmpty().entries.mapNotNull { (uid, role) ->
                ((role as? Map<*, *>)?.get("role") as? String)?.let { uid.toString() to it }
            }.toMap()
            return CollaborativeTimetable(timetable, subjects, roles)
        }
    }
}
