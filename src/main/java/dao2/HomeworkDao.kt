/*
 * Stores, updates, deletes and reads Homework records in Realm by converting them to and from
 * HomeworkRealm objects. Each suspending method wraps one synchronous executeTransaction call in
 * suspendCoroutine and resumes from inside the transaction block with a plain result: an id, a
 * count, a Boolean or converted Homework values. Inserts and updateHomework build HomeworkRealm
 * from the Homework plus the ownerId inherited from RealmDao, and lookups match on the "_id"
 * field. observeAll instead hands an asynchronous query to liveQuery and exposes it as LiveData of
 * converted Homework lists.
 */
package dao2

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.planner.storage.RealmManager
import app.planner.storage.toLiveData
import zalbevik.android.gradehelper.realm.Homework
import io.realm.Realm
import io.realm.exceptions.RealmPrimaryKeyConstraintException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import entity.HomeworkRealm
import java.time.LocalDateTime

class HomeworkDao : RealmDao {
    constructor(realmApp: RealmManager) : super(realmApp)
    constructor(realm: Realm, teamId: String?) : super(realm, teamId)


    /**
     * Resumes with the homework's id after copyToRealmOrUpdate, or logs and resumes with null if a
     * RealmPrimaryKeyConstraintException is caught.
     */
    suspend fun insertHomework(homework: Homework): String? = suspendCoroutine { cont ->
        realm.executeTransaction {
            try {
                it.copyToRealmOrUpdate(HomeworkRealm(homework, ownerId))
                cont.resume(homework.id)
            } catch (exception: RealmPrimaryKeyConstraintException) {
                Log.e("HomeworkDao", "Failed to insert Homework", exception)
                cont.resume(null)
            }
        }
    }

    /**
     * The whole list goes through one insertOrUpdate call in one transaction, and the ids come
     * back in input order, e.g. [a, b] resumes with [a, b]; a caught primary key exception yields
     * an empty list instead.
     */
    suspend fun insertHomeworks(list: List<Homework>): List<String> =
        suspendCoroutine { cont ->
            realm.executeTransaction {
                try {
                    val realmList = list.map { HomeworkRealm(it, ownerId) }
                    it.insertOrUpdate(realmList)
                    cont.resume(list.map { it.id })
                } catch (exception: RealmPrimaryKeyConstraintException) {
                    Log.e("HomeworkDao", "Failed to insert Homework", exception)
                    cont.resume(listOf())
                }
            }
        }

    suspend fun updateHomework(homework: Homework): Int = suspendCoroutine { cont ->
        realm.executeTransaction {
            // Only write back homework that already exists
            val homeworkRealm = it.where(HomeworkRealm::class.java).equalTo("_id", homework.id).count()
            // The 1 or 0 result reports whether a stored row was replaced; the replacement is a
            // full HomeworkRealm built from the argument, so every field is overwritten.
            if (homeworkRealm > 0) {
                it.copyToRealmOrUpdate(HomeworkRealm(homework, ownerId))
                cont.resume(1)
            } else {
                cont.resume(0)
            }
        }
    }

    /**
     * Only the id and newDate are taken from the argument. The returned Homework is built from
     * what copyToRealmOrUpdate gives back, so its other fields come from the stored object.
     */
    suspend fun updateHomeworkDate(
        homework: Homework,
        newDate: LocalDateTime
    ): Homework? = suspendCoroutine { cont ->
        realm.executeTransaction {
            val result = it.where(HomeworkRealm::class.java).equalTo("_id", homework.id).findFirst() as? HomeworkRealm

            if (result == null) {
                cont.resume(null)
            } else {
                // result is the managed object returned by the query, so setting its date inside
                // the transaction changes the stored record.
                result.setDate(newDate)
                val savedObject = it.copyToRealmOrUpdate(result)
                cont.resume(savedObject.toHomework())
            }
        }
    }

    suspend fun deleteHomework(homework: Homework): Boolean = suspendCoroutine { cont ->
        realm.executeTransaction {
            val result = it.where(HomeworkRealm::class.java).equalTo("_id", homework.id).findFirst() as? HomeworkRealm
            result?.deleteFromRealm()
            // True only when a record with the homework's id was found and removed; a missing id
            // resumes false without error.
            cont.resume(result != null)
        }
    }

    suspend fun deleteHomeworks(homeworksIds: List<String>): Boolean =
        suspendCoroutine { cont ->
            realm.executeTransaction {
                // deleteAllFromRealm returns a Boolean, true only when the query matched and
                // deleted at least one object.
                val deletedCount =
                    it.where(HomeworkRealm::class.java).`in`("_id", homeworksIds.toTypedArray())
                        .findAll().deleteAllFromRealm()
                cont.resume(deletedCount)
            }
        }

    suspend fun getAllHomeworks(): List<Homework> = suspendCoroutine { cont ->
        realm.executeTransaction {
            // Every stored HomeworkRealm is converted to Homework inside the transaction, with no
            // owner or planner filter.
            val result = it.where(HomeworkRealm::class.java).findAll()
                .map { homeworkRealm -> homeworkRealm.toHomework() }
            cont.resume(result)
        }
    }

    /**
     * The plannerId parameter, not the DAO's owner id, filters the query.
     * Only the first match is returned.
     */
    suspend fun getHomework(plannerId: String, homeworkId: String): Homework? = suspendCoroutine { cont ->
        realm.executeTransaction {
            val result = it.where(HomeworkRealm::class.java)
                .equalTo("_id", homeworkId)
                .equalTo("planner._id", plannerId)
                .findAll()

            val homeworkRealm = result.firstOrNull() as? HomeworkRealm
            cont.resume(homeworkRealm?.toHomework())
        }
    }

    fun observeAll() = liveQuery { realm ->
        findAllLiveData(realm)
    }

    private fun findAllLiveData(realm: Realm): LiveData<List<Homework>> {
        // findAllAsync returns results that Realm fills in the background; map turns each list
        // emitted by toLiveData into Homework values.
        val results = realm.where(HomeworkRealm::class.java)
            .findAllAsync()

        return results.toLiveData().map {
            it.toHomeworkList()
        }
    }

    private fun List<HomeworkRealm>.toHomeworkList(): List<Homework> =
        map { homeworkRealm -> homeworkRealm.toHomework() }

    companion object
}
