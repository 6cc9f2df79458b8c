/*
 * Reads and writes AttendanceRealm rows in the DAO's realm and converts them to and from the
 * Attendance domain type. Each suspend method wraps one synchronous executeTransaction in
 * suspendCoroutine and resumes from inside the transaction block. The caller therefore gets its
 * value only after the block returns and the transaction has committed. Every write stamps rows
 * with the owner id chosen by the constructor. observeAll hands RealmDao.liveQuery a query
 * builder, so the converted list follows changes in whichever realm is current.
 */
package dao2

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import entity.AttendanceRealm
import io.realm.Realm
import io.realm.exceptions.RealmPrimaryKeyConstraintException
import app.planner.storage.Attendance
import app.planner.storage.RealmManager
import app.planner.storage.toLiveData
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class AttendanceDao : RealmDao {
    constructor(realmApp: RealmManager): super(realmApp)
    /**
     * Binds to one fixed realm; name becomes the owner id on every row this DAO writes.
     */
    constructor(realm: Realm, name: String?): super(realm, name)

    suspend fun deleteAll(list: List<String>): Boolean = suspendCoroutine { continuation ->
        realm.executeTransaction {
            // All ids are matched in one query. deleteAllFromRealm yields false when nothing
            // matched, so an empty list or only unknown ids give false.
            val deleted = it.where(AttendanceRealm::class.java)
                .`in`("_id", list.toTypedArray())
                .findAll()
                .deleteAllFromRealm()
            continuation.resume(deleted)
        }
    }

    suspend fun delete(attendance: Attendance): Boolean = suspendCoroutine { continuation ->
        realm.executeTransaction {
            val attendanceRealm = it.where(AttendanceRealm::class.java)
                .equalTo("_id", attendance.id)
                .findFirst()
            // findFirst returns null for an unknown id, so the result is true only when a row was
            // actually removed.
            attendanceRealm?.deleteFromRealm()
            continuation.resume(attendanceRealm != null)
        }
    }

    suspend fun getAll() = suspendCoroutine<List<Attendance>> { continuation ->
        realm.executeTransaction {
            // Rows are converted to Attendance while the transaction is still open.
            continuation.resume(
                it.where(AttendanceRealm::class.java)
                    .findAll()
                    .map { attRealm -> attRealm.toAttendance() }
            )
        }
    }

    suspend fun insertAll(list: List<Attendance>) = suspendCoroutine<List<String?>> { continuation ->
        realm.executeTransaction {
            // The list mirrors stored or remote entries, so rows already stored are replaced.
            try {
                // Each row is stamped with ownerId, which is null in RealmManager mode.
                it.insertOrUpdate(list.map { attendance -> AttendanceRealm(attendance, ownerId) })
                continuation.resume(list.map { attendance -> attendance.id })
            } catch (e: RealmPrimaryKeyConstraintException) {
                Log.e("AttendanceDao", "Failed to insert Attendance", e)
                continuation.resume(emptyList())
            }
        }
    }

    suspend fun insert(attendance: Attendance): String? = suspendCoroutine { continuation ->
        realm.executeTransaction {
            try {
                // Unlike insertOrUpdate in insertAll, a plain insert fails on an existing _id.
                // That failure is caught and reported as a null id instead of a thrown error.
                it.insert(AttendanceRealm(attendance, ownerId))
                continuation.resume(attendance.id)
            } catch (e: RealmPrimaryKeyConstraintException) {
                Log.e("AttendanceDao", "Failed to insert Attendance", e)
                continuation.resume(null)
            }
        }
    }

    fun observeAll(): LiveData<List<Attendance>> = liveQuery(::findAllLive)

    suspend fun update(attendance: Attendance): Int = suspendCoroutine { continuation ->
        realm.executeTransaction {
            // The count check keeps update from creating rows. An existing id gives 1 after the
            // whole row is replaced; an unknown id gives 0 and nothing is written.
            val count = it.where(AttendanceRealm::class.java)
                .equalTo("_id", attendance.id)
                .count()
            if (count > 0) {
                it.insertOrUpdate(AttendanceRealm(attendance, ownerId))
                continuation.resume(1)
            } else {
                continuation.resume(0)
            }
        }
    }

    companion object {
        /**
         * Runs the query asynchronously and re-emits the fully converted list each time the
         * results change.
         */
        private fun findAllLive(realm: Realm) = realm
            .where(AttendanceRealm::class.java)
            .findAllAsync()
            .toLiveData()
            .map(::toDomainList)

        private fun toDomainList(list: List<AttendanceRealm>): List<Attendance> = list.map {
            it.toAttendance()
        }
    }
}
