package zalbevik.android.gradehelper.data.firestore.model

import app.planner.storage.Grade
import com.google.firebase.firestore.DocumentSnapshot
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * A grade document of syncedPlanners/{plannerId}/grades, its subject and term stored by subjectId
 * and termId; dates as ISO-8601 text, the category by its code.
 */
class FirestoreGrade(private val grade: Grade) {
    val id: String get() = grade.id
    val planner get() = grade.planner

    fun toMap(): Map<String, Any?> = buildMap {
        planner?.id?.let { put("plannerId", it) }
        grade.subject?.id?.let { put("subjectId", it) }
        grade.term?.id?.let { put("termId", it) }
        put("value", grade.value)
        put("weight", grade.weight)
        grade.category?.let { put("category", it.code.toLong()) }
        grade.note?.let { put("note", it) }
        put("date", grade.date.toString())
        grade.createdOn?.let { put("createdOn", it.toString()) }
    }

    fun toGrade(): Grade = grade

    companion object {
        /** Null when value, weight or date is missing or unreadable. */
        fun fromDocument(doc: DocumentSnapshot): FirestoreGrade? = try {
            FirestoreGrade(
                Grade(
                    doc.id, null, null, null,
                    (doc.get("value") as Number).toDouble(),
                    (doc.get("weight") as Number).toDouble(),
                    doc.getLong("category")?.let { Grade.GradeCategory.fromCode(it.toInt()) },
                    doc.getString("note"),
                    LocalDate.parse(doc.getString("date")),
                    doc.getString("createdOn")?.let { LocalDateTime.parse(it) }
                )
            )
        } catch (e: Exception) {
            null
        }
    }
}
