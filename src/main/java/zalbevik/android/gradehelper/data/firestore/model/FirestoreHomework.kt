/*
 * Wraps a homework for writing to and reading from its event document, and can move it to another
 * day and time by rebuilding it.
 */
package zalbevik.android.gradehelper.data.firestore.model

import com.google.firebase.firestore.DocumentSnapshot
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Homework
import java.time.LocalDateTime

/**
 * A homework document of syncedPlanners/{plannerId}/events (eventKind "homework"), its subject
 * stored by subjectId.
 */
class FirestoreHomework(private var homework: Homework) {

    fun toMap(): Map<String, Any?> = FirestoreFields.encode(
        Homework.serializer(), homework, listOf("planner", "subject"),
        mapOf("eventKind" to "homework", "plannerId" to homework.planner?.id, "subjectId" to homework.subject?.id)
    )

    /** Moves the homework to the new day and time, keeping everything else. */
    fun reschedule(dateTime: LocalDateTime) {
        // The wrapped homework is replaced, not changed, so objects returned earlier by toEvent
        // keep the old date.
        val old = homework
        homework = Homework(
            old.id, old.planner, old.subject, old.title, dateTime.toLocalDate(), dateTime.toLocalTime(),
            old.isDone, old.note, old.createdAt, old.attachments, old.remindAtList, old.steps
        ).apply {
            // These are set after construction, so they must be copied here to carry over.
            completedAt = old.completedAt
            metadata = old.metadata
            isArchived = old.isArchived
        }
    }

    fun toEvent(): Event = homework

    companion object {
        /**
         * Null when the document is missing or cannot be decoded.
         */
        fun fromSnapshot(doc: DocumentSnapshot): FirestoreHomework? =
            FirestoreFields.decode(Homework.serializer(), doc)?.let { FirestoreHomework(it) }
    }
}
