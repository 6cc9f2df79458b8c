/*
 * Wraps a holiday for writing to and reading from its document, storing the planner by id.
 */
package zalbevik.android.gradehelper.data.firestore.model

import com.google.firebase.firestore.DocumentSnapshot
import zalbevik.android.gradehelper.realm.Holiday

/**
 * A holiday document of syncedPlanners/{plannerId}/holidays.
 */
class FirestoreHoliday(private val holiday: Holiday) {
    val id: String get() = holiday.id
    val planner get() = holiday.planner

    /**
     * Encoded anew on each read; with no planner, plannerId is left out.
     */
    val fields: Map<String, Any?>
        get() = FirestoreFields.encode(
            Holiday.serializer(), holiday, listOf("planner"), mapOf("plannerId" to planner?.id)
        )

    fun toHoliday(): Holiday = holiday

    companion object {
        /**
         * Null when the document is missing or cannot be decoded.
         */
        fun fromSnapshot(doc: DocumentSnapshot): FirestoreHoliday? =
            FirestoreFields.decode(Holiday.serializer(), doc)?.let { FirestoreHoliday(it) }
    }
}
