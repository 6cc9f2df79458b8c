/*
 * Wraps a teacher for writing to and reading from its document, storing the planner by id.
 */
package zalbevik.android.gradehelper.data.firestore.model

import com.google.firebase.firestore.DocumentSnapshot
import zalbevik.android.gradehelper.realm.Teacher

/**
 * A teacher document of syncedPlanners/{plannerId}/teachers.
 */
class FirestoreTeacher(private val teacher: Teacher) {
    val planner get() = teacher.planner

    /**
     * With no planner, plannerId is left out of the map.
     */
    fun toMap(): Map<String, Any?> = FirestoreFields.encode(
        Teacher.serializer(), teacher, listOf("planner"), mapOf("plannerId" to planner?.id)
    )

    fun toTeacher(): Teacher = teacher

    companion object {
        /**
         * Null for a missing or undecodable document.
         */
        fun fromDocument(doc: DocumentSnapshot): FirestoreTeacher? =
            FirestoreFields.decode(Teacher.serializer(), doc)?.let { FirestoreTeacher(it) }
    }
}
