/*
 * Adds, replaces, deletes and reads Timetable records as RealmTimetable rows and exposes them as
 * LiveData. Each suspend method runs a private Realm.Transaction through realm.executeTransaction
 * inside suspendCoroutine, and execute resumes the continuation with the result. No validity check
 * is made before writing. Neither getAll nor observeAll sorts, so both return rows in query order.
 */
package dao2

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.planner.storage.RealmManager
import app.planner.storage.toLiveData
import zalbevik.android.gradehelper.realm.Timetable
import io.realm.Realm
import io.realm.RealmResults
import io.realm.exceptions.RealmPrimaryKeyConstraintException
import io.realm.kotlin.where
import model.RealmTimetable
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class TimetableDao : RealmDao {

    constructor(realmApp: RealmManager) : super(realmApp)

    constructor(realm: Realm, name: String?) : super(realm, name)

    /**
     * Returns the id, or null only when that id is already stored. Any other exception escapes
     * execute, so executeTransaction cancels the transaction and the exception reaches the caller.
     */
    suspend fun insert(timetable: Timetable): String? = suspendCoroutine {
        realm.executeTransaction(InsertTimetableTransaction(timetable, this, it))
    }

    /**
     * Returns the ids in input order, or an empty list if the write raised a primary-key error. An
     * empty input also gives an empty list.
     */
    suspend fun insertAll(list: List<Timetable>): List<String> = suspendCoroutine {
        realm.executeTransaction(InsertTimetablesTransaction(list, it, this))
    }

    suspend fun delete(timetable: Timetable): Boolean = suspendCoroutine {
        realm.executeTransaction(DeleteTimetableTransaction(timetable, it))
    }

    /**
     * Gives the caller no result. Ids with no stored row are skipped, and the call completes the
     * same way whether or not anything was removed.
     */
    suspend fun deleteAll(list: List<String>) {
        suspendCoroutine<Unit> {
            realm.executeTransaction(DeleteTimetablesTransaction(list, it))
        }
    }

    /**
     * Returns 1 when a row with the id exists and was rewritten, 0 otherwise. Unlike the inserts,
     * an id that is not stored is never created here.
     */
    suspend fun update(timetable: Timetable): Int = suspendCoroutine {
        realm.executeTransaction(UpdateTimetableTransaction(timetable, this, it))
    }

    suspend fun getAll(): List<Timetable> = suspendCoroutine {
        realm.executeTransaction(GetAllTimetablesTransaction(it))
    }

    /**
     * @return LiveData with all timetables
     */
    fun observeAll(): LiveData<List<Timetable>> = liveQuery { realm ->
        observeTimetables(realm)
    }

    companion object {

        /**
         * No sorting is applied, so observers see rows in the order Realm returns them.
         */
        private fun observeTimetables(realm: Realm): LiveData<List<Timetable>> {
            val realmTimetables: RealmResults<RealmTimetable> = realm
                .where(RealmTimetable::class.java)
                .findAllAsync()

            return realmTimetables.toLiveData().map {
                it.toTimetables()
            }
        }

        private fun List<RealmTimetable>.toTimetables(): List<Timetable> {
            return this.map { it.toTimetable() }
        }
    }

    private class InsertTimetableTransaction(
        private val timetable: Timetable,
        private val dao: TimetableDao,
        private val cont: Continuation<String?>
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            try {
                realm.insert(RealmTimetable(timetable, dao.ownerId))
                cont.resume(timetable.id)
            } catch (exception: RealmPrimaryKeyConstraintException) {
                Log.e("TimetableDao", "Failed to insert Timetable", exception)
                cont.resume(null)
            }
        }
    }

    private class InsertTimetablesTransaction(
        private val list: List<Timetable>,
        private val cont: Continuation<List<String>>,
        private val dao: TimetableDao
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            try {
                // The list mirrors stored or remote timetables, so rows already stored are replaced.
                realm.insertOrUpdate(list.map { RealmTimetable(it, dao.ownerId) })
                cont.resume(list.map { it.id })
            } catch (exception: RealmPrimaryKeyConstraintException) {
                Log.e("TimetableDao", "Failed to insert Timetable", exception)
                cont.resume(emptyList())
            }
        }
    }

    private class DeleteTimetableTransaction(
        private val timetable: Timetable,
        private val cont: Continuation<Boolean>
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            val realmTimetable = realm
                .where<RealmTimetable>()
                .equalTo("_id", timetable.id)
                .findFirst()

            // The row is removed through remove rather than deleteFromRealm. The result is true
            // only when a row with that _id was found.
            realmTimetable?.remove()

            cont.resume(realmTimetable != null)
        }
    }

    private class DeleteTimetablesTransaction(
        private val list: List<String>,
        private val cont: Continuation<Unit>
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            val del = realm
                .where<RealmTimetable>()
                .`in`("_id", list.toTypedArray())
                .findAll()

            // Each matched row is passed to remove in turn rather than bulk-deleted, so the
            // per-row removal runs for every listed id that exists.
            for (r in del) {
                r.remove()
            }

            cont.resume(Unit)
        }
    }

    private class UpdateTimetableTransaction(
        private val timetable: Timetable,
        private val dao: TimetableDao,
        private val cont: Continuation<Int>
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            val c = realm
                .where<RealmTimetable>()
                .equalTo("_id", timetable.id)
                .count()

            // count() runs inside the same write transaction as insertOrUpdate, so the check and
            // the write see the same data. For example, an unknown id gives c = 0, a result of 0,
            // and nothing written.
            if (c > 0) {
                realm.insertOrUpdate(RealmTimetable(timetable, dao.ownerId))
                cont.resume(1)
            } else {
                cont.resume(0)
            }
        }
    }

    private class GetAllTimetablesTransaction(
        private val cont: Continuation<List<Timetable>>
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            // Rows are converted with toTimetable before the continuation is resumed.
            val list = realm
                .where<RealmTimetable>()
                .findAll()
                .map { it.toTimetable() }

            cont.resume(list)
        }
    }
}
