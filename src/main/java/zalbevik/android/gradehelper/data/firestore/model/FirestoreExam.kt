/*
 * Wraps an exam for writing to and reading from its event document.
 */
package zalbevik.android.gradehelper.data.firestore.model

import com.google.firebase.firestore.DocumentSnapshot
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Exam

/**
 * An exam document of syncedPlanners/{plannerId}/events (eventKind "exam"), its subject stored by
 * subjectId.
 */
class FirestoreExam(private val exam: Exam) {

    /**
     * A null planner or subject id is left out of the map rather than written as null.
     */
    fun toMap(): Map<String, Any?> = FirestoreFields.encode(
        Exam.serializer(), exam, listOf("planner", "subject"),
        mapOf("eventKind" to "exam", "plannerId" to exam.planner?.id, "subjectId" to exam.subject?.id)
    )

    fun toEvent(): Event = exam

    companion object {
        /**
         * Null for a missing or undecodable document; planner and subject stay null.
         */
        fun fromSnapshot(doc: DocumentSnapshot): FirestoreExam? =
            FirestoreFields.decode(Exam.serializer(), doc)?.let { FirestoreExam(it) }
    }
}
