package zalbevik.android.gradehelper.realm

import kotlinx.serialization.Serializable
import serializers.LocalDateTimeSerializer
import java.time.LocalDateTime

/**
 * A subject of a planner, with the terms it is taught in, its teachers and a grade target per
 * term (keyed by term id).
 */
@Serializable
open class Subject(
    var id: String,
    var planner: Planner?,
    var terms: List<Term>?,
    var teachers: List<Teacher>?,
    var targets: Map<Long, SubjectTarget>?,
    var name: String?,
    var color: Int,
    var room: String?,
    var note: String?,
    @Serializable(with = LocalDateTimeSerializer::class) val createdOn: LocalDateTime?
) {
    var extras: Map<String, String>? = null

    // Copies the collections so edits to the copy leave the original alone
    constructor(subject: Subject) : this(
        subject.id, subject.planner, subject.terms?.toList(), subject.teachers?.toList(),
        subject.targets?.toMap(), subject.name, subject.color, subject.room, subject.note, subject.createdOn
    ) {
        extras = subject.extras?.toMap()
    }

    /** The terms the subject is taught in. */
    val items: List<Term>? get() = terms
}

/** The grade a subject aims at in one term. */
@Serializable
data class SubjectTarget(val term: Term, val value: Double)
