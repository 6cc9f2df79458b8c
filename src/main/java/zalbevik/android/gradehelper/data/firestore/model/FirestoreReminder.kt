/*
 * Wraps a reminder for writing to and reading from its event document, and can move it to another
 * day and time by rebuilding it.
 */
package zalbevik.android.gradehelper.data.firestore.model

import com.google.firebase.firestore.DocumentSnapshot
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Reminder
import java.time.LocalDateTime

/**
 * A reminder document of syncedPlanners/{plannerId}/events (eventKind "reminder").
 */
class FirestoreReminder(private var reminder: Reminder) {

    fun toMap(): Map<String, Any?> = FirestoreFields.encode(
        Reminder.serializer(), reminder, listOf("planner"),
        mapOf("eventKind" to "reminder", "plannerId" to reminder.planner?.id)
    )

    /** Moves the reminder to the new day and time, keeping everything else. */
    fun reschedule(dateTime: LocalDateTime) {
        // The wrapped reminder is replaced, not changed, so objects returned earlier by toEvent
        // keep the old date.
        val old = reminder
        reminder = Reminder(
            old.id, old.planner, old.title, dateTime.toLocalDate(), dateTime.toLocalTime(), old.note,
            old.weight, old.isDone, old.createdOn, old.remindAt, old.remindAtList, old.steps
        ).apply {
            // These are set after construction, so they are copied here to carry over.
            completedAt = old.completedAt
            metadata = old.metadata
            isArchived = old.isArchived
        }
    }

    fun toEvent(): Event = reminder

    companion object {
        /**
         * Null when the document is missing or cannot be decoded.
         */
        fun fromSnapshot(doc: DocumentSnapshot): FirestoreReminder? =
            FirestoreFields.decode(Reminder.serializer(), doc)?.let { FirestoreReminder(it) }
    }
}
