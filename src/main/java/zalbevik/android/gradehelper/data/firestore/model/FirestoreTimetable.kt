/*
 * Wraps a timetable for writing to and reading from its document, storing the planner by id.
 */
package zalbevik.android.gradehelper.data.firestore.model

import com.google.firebase.firestore.DocumentSnapshot
import zalbevik.android.gradehelper.realm.Timetable

/**
 * A timetable document of syncedPlanners/{plannerId}/timetables.
 */
class FirestoreTimetable(private val timetable: Timetable) {

    /**
     * With no planner, plannerId is left out.
     */
    fun toMap(): Map<String, Any?> = FirestoreFields.encode(
        Timetable.serializer(), timetable, listOf("planner"), mapOf("plannerId" to timetable.planner?.id)
    )

    fun toTimetable(): Timetable = timetable

    companion object {
        /**
         * Null for a missing or undecodable document; its planner stays null.
         */
        fun fromDocument(doc: DocumentSnapshot): FirestoreTimetable? =
            FirestoreFields.decode(Timetable.serializer(), doc)?.let { FirestoreTimetable(it) }
    }
}
