/*
 * Reads and writes lesson occurrences in Realm, converting stored LessonOccurrenceRealm records
 * into LessonOccurrence models and back. Observers get LiveData built from the companion's async
 * query. Each suspend method instead runs one executeTransaction inside suspendCoroutine and
 * resumes from within the transaction block with a count, an id list, a flag or Unit. Every write
 * first finds the LessonRealm to link in the same transaction and stamps the new record with
 * ownerId.
 */
package dao2

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.planner.storage.RealmManager
import app.planner.storage.toLiveData
import zalbevik.android.gradehelper.realm.LessonOccurrence
import io.realm.Realm
import io.realm.exceptions.RealmPrimaryKeyConstraintException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import entity.LessonOccurrenceRealm
import entity.LessonRealm

class LessonOccurrenceDao : RealmDao {

    companion object {
        /**
         * Turns an async findAll over every stored occurrence into LiveData and maps each emitted
         * list to models through toIds.
         */
        private fun liveAllOccurrences(realm: io.realm.Realm): LiveData<List<LessonOccurrence>> {
            return realm.where(LessonOccurrenceRealm::class.java)
                .findAllAsync()
                .toLiveData()
                .map { toIds(it) }
        }

        private fun toIds(list: List<LessonOccurrenceRealm>): List<LessonOccurrence> {
            return list.map { it.toModel() }
        }
    }

    constructor(realmApp: RealmManager) : super(realmApp)

    constructor(realm: io.realm.Realm, ownerId: String?) : super(realm, ownerId)

    fun observeAllOccurrences(): LiveData<List<LessonOccurrence>> {
        return liveQuery(::liveAllOccurrences)
    }

    /**
     * Runs the read inside a transaction and resumes with every occurrence mapped by toModel; an
     * empty table resolves to an empty list.
     */
    suspend fun getAllOccurrences(): List<LessonOccurrence> = suspendCoroutine { continuation ->
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: io.realm.Realm) {
                val occurrences = realm.where(LessonOccurrenceRealm::class.java)
                    .findAll()
                    .map { it.toModel() }

                continuation.resume(occurrences)
            }
        })
    }

    /**
     * Stores a new occurrence or replaces the stored one with its id. Resolves to 1 when written,
     * and to 0 when the linked lesson is missing.
     */
    suspend fun insertOccurrence(occurrence: LessonOccurrence) = suspendCoroutine<Int> { continuation ->
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: io.realm.Realm) {
                // The linked lesson is matched on its _id, so an occurrence whose lessonId names
                // no stored lesson resolves to 0 and nothing is written.
                val lesson = realm.where(LessonRealm::class.java)
                    .equalTo("_id", occurrence.lessonId)
                    .findFirst()

                if (lesson == null) {
                    continuation.resume(0)
                    return
                }

                val realmOccurrence = LessonOccurrenceRealm(occurrence, ownerId).apply {
                    this.lesson = lesson
                }

                // copyToRealmOrUpdate replaces an occurrence already stored under the same primary
                // key instead of failing on it, which is why a repeated id still resolves to 1.
                realm.copyToRealmOrUpdate(realmOccurrence)
                continuation.resume(1)
            }
        })
    }

    suspend fun insertOccurrences(occurrences: List<LessonOccurrence>): List<String> = suspendCoroutine { continuation ->
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: io.realm.Realm) {
                // Pre-fetch lessons for occurrences
                val lessonIds = occurrences.mapNotNull { it.lessonId }.distinct()
                // One in-query fetches every lesson the batch needs, grouped by id so each
                // occurrence finds its lesson in the map rather than by a query per item; null
                // lessonIds were already dropped by mapNotNull.
                val lessons = realm.where(LessonRealm::class.java)
                    .`in`("_id", lessonIds.toTypedArray())
                    .findAll()
                    .groupBy { it.id }

                // Occurrences without a stored lesson are dropped; for inputs linked to A, A and a
                // missing C, only the two A occurrences are built, and the result lists just those
                // two ids.
                val occurrencesToInsert = occurrences.mapNotNull { occurrence ->
                    val lesson = lessons[occurrence.lessonId]?.firstOrNull()
                    if (lesson == null) return@mapNotNull null

                    LessonOccurrenceRealm(occurrence, ownerId).apply {
                        this.lesson = lesson
                    }
                }

                try {
                    realm.insertOrUpdate(occurrencesToInsert)
                    // Only the ids of the occurrences written, those whose lesson exists.
                    continuation.resume(occurrencesToInsert.map { it._id })
                } catch (e: RealmPrimaryKeyConstraintException) {
                    Log.e("LessonOccurrenceDao", "Failed to insert LessonOccurrence", e)
                    continuation.resume(emptyList())
                }
            }
        })
    }

    /**
     * Replaces the occurrences of one lesson: those already linked to lessonId are deleted, then
     * the new list is linked to that lesson and written. Resolves true once written, false when
     * the lesson is missing or a primary key error is raised.
     */
    suspend fun insertOccurrencesForLesson(occurrences: List<LessonOccurrence>, lessonId: String) =
        suspendCoroutine<Boolean> { continuation ->
            realm.executeTransaction(object : Realm.Transaction {
                override fun execute(realm: io.realm.Realm) {
                    // Delete existing occurrences for this lesson
                    realm.where(LessonOccurrenceRealm::class.java)
                        .equalTo("lesson._id", lessonId)
                        .findAll()
                        .deleteAllFromRealm()

                    // Get the lesson to link
                    val lesson = realm.where(LessonRealm::class.java)
                        .equalTo("_id", lessonId)
                        .findFirst()

                    if (lesson == null) {
                        continuation.resume(false)
                        return
                    }

                    try {
                        // Every input is linked to the lesson found for lessonId, whatever
                        // lessonId the occurrence itself carries.
                        val occurrencesToInsert = occurrences.map { occurrence ->
                            LessonOccurrenceRealm(occurrence, ownerId).apply {
                                this.lesson = lesson
                            }
                        }

                        realm.insertOrUpdate(occurrencesToInsert)
                        continuation.resume(true)
                    } catch (e: RealmPrimaryKeyConstraintException) {
                        Log.e("LessonOccurrenceDao", "Failed to insert LessonOccurrence", e)
                        continuation.resume(false)
                    }
                }
            })
        }

    /**
     * Deletes the occurrences whose _id appears in ids; ids with no stored occurrence match
     * nothing and are skipped.
     */
    suspend fun deleteOccurrences(ids: List<String>) = suspendCoroutine<Unit> { continuation ->
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: io.realm.Realm) {
                realm.where(LessonOccurrenceRealm::class.java)
                    .`in`("_id", ids.toTypedArray())
                    .findAll()
                    .forEach { it.deleteFromRealm() }

                continuation.resume(Unit)
            }
        })
    }
}
