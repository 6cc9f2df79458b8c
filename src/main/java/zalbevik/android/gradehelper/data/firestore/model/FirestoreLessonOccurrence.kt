/*
 * Wraps a lesson occurrence for its document, holding the lesson id apart so it can be changed
 * without touching the wrapped occurrence.
 */
package zalbevik.android.gradehelper.data.firestore.model

import com.google.firebase.firestore.DocumentSnapshot
import zalbevik.android.gradehelper.realm.LessonOccurrence

/**
 * An occurrence document of syncedPlanners/{plannerId}/lessonOccurrences, linked to its lesson by
 * lessonId.
 */
class FirestoreLessonOccurrence(private val occurrence: LessonOccurrence) {
    var lessonId: String? = occurrence.lessonId

    /**
     * The occurrence's own lessonId is dropped and the lessonId property is written instead; a
     * null id is left out.
     */
    fun toMap(plannerId: String): Map<String, Any?> = FirestoreFields.encode(
        LessonOccurrence.serializer(), occurrence, listOf("lessonId"),
        mapOf("lessonId" to lessonId, "plannerId" to plannerId)
    )

    /**
     * Returns a copy carrying the current lessonId.
     */
    fun toLessonOccurrence(): LessonOccurrence = LessonOccurrence(occurrence).also { it.lessonId = lessonId }

    companion object {
        fun fromDocument(doc: DocumentSnapshot): FirestoreLessonOccurrence? =
            FirestoreFields.decode(LessonOccurrence.serializer(), doc)?.let { FirestoreLessonOccurrence(it) }
    }
}
