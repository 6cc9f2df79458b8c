/*
 * Reads and writes SubjectRealm rows and converts them to and from Subject. Each suspend method
 * runs one synchronous transaction inside suspendCoroutine and resumes from within it, so results
 * reach the caller only after the block returns. Rows written carry the owner id fixed by the
 * constructor: null with a RealmManager, the given name with a fixed realm. observeAll exposes a
 * live, converted list through RealmDao.liveQuery.
 */
package dao2

import android.util.Log
import androidx.lifecycle.map
import zalbevik.android.gradehelper.realm.Subject
import entity.SubjectRealm
import io.realm.Realm
import io.realm.exceptions.RealmPrimaryKeyConstraintException
import app.planner.storage.RealmManager
import app.planner.storage.toLiveData
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SubjectDao: RealmDao {
    constructor(realmApp: RealmManager): super(realmApp)
    constructor(realm: Realm, name: String?): super(realm, name)

    suspend fun delete(subject: Subject): Boolean = suspendCoroutine { continuation ->
        realm.executeTransaction {
            val subjectRealm = it.where(SubjectRealm::class.java)
                .equalTo("_id", subject.id)
                .findFirst()
            // Removal goes through the entity's own delete method. The result is true only when a
            // row with that id existed.
            subjectRealm?.delete()
            continuation.resume(subjectRealm != null)
        }
    }

    suspend fun deleteAll(list: List<String>) = suspendCoroutine<Unit> { continuation ->
        realm.executeTransaction {
            // Each match is removed one at a time through its own delete method, and no count is
            // reported. Ids with no stored row are simply skipped.
            it.where(SubjectRealm::class.java)
                .`in`("_id", list.toTypedArray())
                .findAll()
                .forEach { subjectRealm -> subjectRealm.delete() }
            continuation.resume(Unit)
        }
    }

    suspend fun getAll() = suspendCoroutine<List<Subject>> { continuation ->
        realm.executeTransaction {
            continuation.resume(
                it.where(SubjectRealm::class.java)
                    .findAll()
                    .map { subRealm -> subRealm.toSubject() }
            )
        }
    }

    suspend fun insert(subject: Subject): String? = suspendCoroutine { continuation ->
        realm.executeTransaction {
            try {
                // A plain insert fails on an existing _id; the exception is caught and reported as
                // a null result.
                it.insert(SubjectRealm(subject, ownerId))
                continuation.resume(subject.id)
            } catch (e: RealmPrimaryKeyConstraintException) {
                Log.e("SubjectDao", "Failed to insert Subject", e)
                continuation.resume(null)
            }
        }
    }

    suspend fun insertAll(list: List<Subject>) = suspendCoroutine<List<String?>> { continuation ->
        realm.executeTransaction {
            // The list mirrors stored or remote subjects, so rows already stored are replaced.
            try {
                // Each row is stamped with ownerId, which is null in RealmManager mode.
                it.insertOrUpdate(list.map { sub -> SubjectRealm(sub, ownerId) })
                continuation.resume(list.map { sub -> sub.id })
            } catch (e: RealmPrimaryKeyConstraintException) {
                Log.e("SubjectDao", "Failed to insert Subject", e)
                continuation.resume(emptyList())
            }
        }
    }

    /**
     * The type is inferred as LiveData<List<Subject>> from findAllLive.
     */
    fun observeAll() = liveQuery(::findAllLive)

    suspend fun update(subject: Subject): Int = suspendCoroutine { continuation ->
        realm.executeTransaction {
            // update never creates a row. It gives 1 when the id is already stored and the row was
            // replaced, and 0 otherwise.
            val count = it.where(SubjectRealm::class.java)
                .equalTo("_id", subject.id)
                .count()
            if (count > 0) {
                it.insertOrUpdate(SubjectRealm(subject, ownerId))
                continuation.resume(1)
            } else {
                continuation.resume(0)
            }
        }
    }

    companion object {
        /**
         * The async results are converted to Subject again on every change.
         */
        private fun findAllLive(realm: Realm) = realm
            .where(SubjectRealm::class.java)
            .findAllAsync()
            .toLiveData()
            .map(::toDomainList)

        private fun toDomainList(list: List<SubjectRealm>): List<Subject> = list.map {
            it.toSubject()
        }
    }
}
