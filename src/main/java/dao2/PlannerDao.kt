/*
 * Stores and reads planners in Realm, converting between the Planner model and PlannerRealm
 * records tagged with ownerId. Observers get LiveData from the companion's async query. Each
 * suspend method runs one executeTransaction inside suspendCoroutine and resumes from within the
 * transaction block. The results report the outcome: an id or null for a single insert, the input
 * ids for a batch, a flag for deletes and a count for updates.
 */
package dao2

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.planner.storage.RealmManager
import app.planner.storage.toLiveData
import zalbevik.android.gradehelper.realm.Planner
import io.realm.Realm
import io.realm.exceptions.RealmPrimaryKeyConstraintException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import entity.PlannerRealm

class PlannerDao : RealmDao {

    companion object {
        /**
         * Turns an async findAll over every planner into LiveData and maps each emitted list to
         * models through toPlanners.
         */
        private fun liveAllPlanners(realm: io.realm.Realm): LiveData<List<Planner>> {
            return realm.where(PlannerRealm::class.java)
                .findAllAsync()
                .toLiveData()
                .map { toPlanners(it) }
        }

        private fun toPlanners(list: List<PlannerRealm>): List<Planner> {
            return list.map { it.toModel() }
        }
    }

    constructor(realmApp: RealmManager) : super(realmApp)

    constructor(realm: io.realm.Realm, ownerId: String?) : super(realm, ownerId)

    fun observeAllPlanners(): LiveData<List<Planner>> {
        return liveQuery(::liveAllPlanners)
    }

    suspend fun getAllPlanners(): List<Planner> = suspendCoroutine { continuation ->
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: io.realm.Realm) {
                val planners = realm.where(PlannerRealm::class.java)
                    .findAll()
                    .map { it.toModel() }

                continuation.resume(planners)
            }
        })
    }

    /**
     * Writes the planner, or replaces the one stored under planner.id, and resolves to that id, or
     * to null when Realm raises a primary key error.
     */
    suspend fun insertPlanner(planner: Planner) = suspendCoroutine<String?> { continuation ->
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: io.realm.Realm) {
                try {
                    realm.copyToRealmOrUpdate(PlannerRealm(planner, ownerId))
                    continuation.resume(planner.id)
                } catch (e: RealmPrimaryKeyConstraintException) {
                    Log.e("PlannerDao", "Failed to insert Planner", e)
                    continuation.resume(null)
                }
            }
        })
    }

    /**
     * Resolves to the ids of all input planners in input order, taken from the models; for
     * planners p1 and p2 that is [p1, p2]. On a primary key error it resolves to an empty list
     * instead.
     */
    suspend fun insertPlanners(planners: List<Planner>) = suspendCoroutine<List<String>> { continuation ->
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: io.realm.Realm) {
                try {
                    val plannerRealams = planners.map { PlannerRealm(it, ownerId) }
                    realm.insertOrUpdate(plannerRealams)
                    continuation.resume(planners.map { it.id })
                } catch (e: RealmPrimaryKeyConstraintException) {
                    Log.e("PlannerDao", "Failed to insert Planner", e)
                    continuation.resume(emptyList())
                }
            }
        })
    }

    suspend fun deletePlanner(planner: Planner) = suspendCoroutine<Boolean> { continuation ->
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: io.realm.Realm) {
                // In the query, planner.id still refers to the parameter, because the local of the
                // same name only comes into scope after its initializer; the local then holds the
                // stored record or null.
                val planner = realm.where(PlannerRealm::class.java)
                    .equalTo("_id", planner.id)
                    .findFirst()

                if (planner != null) {
                    planner.deleteFromRealm()
                }

                // Resolves true when a record was found and deleted, and false when no planner had
                // that id.
                continuation.resume(planner != null)
            }
        })
    }

    /**
     * Removes the records whose _id is in ids; ids with no stored planner are skipped.
     */
    suspend fun deletePlanners(ids: List<String>) = suspendCoroutine<Unit> { continuation ->
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: io.realm.Realm) {
                realm.where(PlannerRealm::class.java)
                    .`in`("_id", ids.toTypedArray())
                    .findAll()
                    .forEach { it.deleteFromRealm() }

                continuation.resume(Unit)
            }
        })
    }

    /**
     * Deletes every planner one by one and always resolves true, even when the table is already
     * empty.
     */
    suspend fun deleteAllPlanners() = suspendCoroutine<Boolean> { continuation ->
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: io.realm.Realm) {
                realm.where(PlannerRealm::class.java)
                    .findAll()
                    .forEach { it.deleteFromRealm() }

                continuation.resume(true)
            }
        })
    }

    /**
     * Only overwrites a planner that already exists. The count checks for the id, so 1 means the
     * record was replaced and 0 means nothing matched and nothing was written. Unlike
     * insertPlanner, this never creates a new record.
     */
    suspend fun updatePlanner(planner: Planner) = suspendCoroutine<Int> { continuation ->
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: io.realm.Realm) {
                val found = realm.where(PlannerRealm::class.java)
                    .equalTo("_id", planner.id)
                    .count()

                if (found > 0) {
                    realm.copyToRealmOrUpdate(PlannerRealm(planner, ownerId))
                    continuation.resume(1)
                } else {
                    continuation.resume(0)
                }
            }
        })
    }
}
