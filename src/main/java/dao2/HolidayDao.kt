/*
 * Adds, replaces, deletes and reads Holiday records as RealmHoliday rows, and offers a live,
 * sorted view of them. Each suspend method runs a private Realm.Transaction through
 * realm.executeTransaction inside suspendCoroutine, and execute resumes the continuation with the
 * result. Because executeTransaction runs synchronously on the calling thread, the method returns
 * once the transaction call returns, with no thread switch. Writes stamp rows with dao.ownerId,
 * which is why the writing transactions hold the DAO. Both reads order rows in memory by sortKey.
 */
package dao2

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.planner.storage.RealmManager
import app.planner.storage.toLiveData
import zalbevik.android.gradehelper.realm.Holiday
import io.realm.Realm
import io.realm.RealmResults
import io.realm.exceptions.RealmPrimaryKeyConstraintException
import io.realm.kotlin.where
import model.RealmHoliday
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class HolidayDao : RealmDao {

    constructor(realmApp: RealmManager) : super(realmApp)

    constructor(realm: Realm, name: String?) : super(realm, name)

    /**
     * Returns the id, or null when the holiday fails isValid or its id is already stored. Both
     * errors are caught inside execute, so the transaction still completes with nothing written.
     */
    suspend fun insert(holiday: Holiday): String? = suspendCoroutine {
        realm.executeTransaction(InsertHolidayTransaction(holiday, this, it))
    }

    /**
     * Validation is all-or-nothing: one invalid holiday gives an empty list and no writes. Ids
     * come back in input order, so an empty input also gives an empty list.
     */
    suspend fun insertAll(list: List<Holiday>): List<String> = suspendCoroutine {
        realm.executeTransaction(InsertHolidaysTransaction(list, it, this))
    }

    suspend fun delete(holiday: Holiday): Boolean = suspendCoroutine {
        realm.executeTransaction(DeleteHolidayTransaction(holiday, it))
    }

    /**
     * Returns the result of deleteAllFromRealm over the rows whose _id is listed. It is false when
     * no id matched, and ids with no stored row are skipped.
     */
    suspend fun deleteAll(list: List<String>): Boolean = suspendCoroutine {
        realm.executeTransaction(DeleteHolidaysTransaction(list, it))
    }

    /**
     * Returns 1 or 0 as a count of rows written. An invalid holiday or an unknown id gives 0 and
     * changes nothing, so update never creates a row.
     */
    suspend fun update(holiday: Holiday): Int = suspendCoroutine {
        realm.executeTransaction(UpdateHolidayTransaction(holiday, this, it))
    }

    suspend fun getAll(): List<Holiday> = suspendCoroutine {
        realm.executeTransaction(GetAllHolidaysTransaction(it))
    }

    /**
     * @return LiveData with all holidays, sorted
     */
    fun observeAll(): LiveData<List<Holiday>> = liveQuery { realm ->
        observeHolidays(realm)
    }

    companion object {

        /**
         * findAllAsync runs the query off the calling thread. Every emission re-sorts and converts
         * the full list, and androidx map runs that transform on the main thread.
         */
        private fun observeHolidays(realm: Realm): LiveData<List<Holiday>> {
            val realmHolidays: RealmResults<RealmHoliday> =
                realm.where(RealmHoliday::class.java).findAllAsync()

            return realmHolidays.toLiveData().map {
                it.toSortedHolidays()
            }
        }

        /**
         * compareValues puts a null sortKey before any non-null one, and sortedWith is stable, so
         * equal keys keep the query's order.
         */
        private class SortComparator : Comparator<RealmHoliday> {
            override fun compare(l: RealmHoliday, r: RealmHoliday): Int {
                return compareValues(l.sortKey(), r.sortKey())
            }
        }

        private fun List<RealmHoliday>.toSortedHolidays(): List<Holiday> {
            return this.sortedWith(SortComparator()).map { it.toHoliday() }
        }
    }

    private class InsertHolidayTransaction(
        private val holiday: Holiday,
        private val dao: HolidayDao,
        private val cont: Continuation<String?>
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            try {
                if (!holiday.isValid()) {
                    throw IllegalArgumentException("Holiday is invalid: $holiday")
                }
                // insert, unlike insertOrUpdate, throws RealmPrimaryKeyConstraintException on an
                // existing id. This turns a duplicate into a null result instead of an overwrite.
                realm.insert(RealmHoliday(holiday, dao.ownerId))
                cont.resume(holiday.id)
            } catch (exception: RealmPrimaryKeyConstraintException) {
                Log.e("HolidayDao", "Failed to insert Holiday", exception)
                cont.resume(null)
            } catch (exception: IllegalArgumentException) {
                Log.e("HolidayDao", "Failed to insert Holiday", exception)
                cont.resume(null)
            }
        }
    }

    private class InsertHolidaysTransaction(
        private val list: List<Holiday>,
        private val cont: Continuation<List<String>>,
        private val dao: HolidayDao
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            try {
                if (!list.all { it.isValid() }) {
                    throw IllegalArgumentException("Holiday list is invalid: $list")
                }
                // The list mirrors stored or remote holidays, so rows already stored are replaced.
                realm.insertOrUpdate(list.map { RealmHoliday(it, dao.ownerId) })
                cont.resume(list.map { it.id })
            } catch (exception: RealmPrimaryKeyConstraintException) {
                Log.e("HolidayDao", "Failed to insert Holiday list", exception)
                cont.resume(emptyList())
            } catch (exception: IllegalArgumentException) {
                Log.e("HolidayDao", "Failed to insert Holiday list", exception)
                cont.resume(emptyList())
            }
        }
    }

    private class DeleteHolidayTransaction(
        private val holiday: Holiday,
        private val cont: Continuation<Boolean>
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            val realmHoliday = realm
                .where<RealmHoliday>()
                .equalTo("_id", holiday.id)
                .findFirst()

            realmHoliday?.deleteFromRealm()

            // The reference stays non-null after deleteFromRealm, so this reports whether a row
            // was found.
            cont.resume(realmHoliday != null)
        }
    }

    private class DeleteHolidaysTransaction(
        private val list: List<String>,
        private val cont: Continuation<Boolean>
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            val delete = realm
                .where<RealmHoliday>()
                .`in`("_id", list.toTypedArray())
                .findAll()
                .deleteAllFromRealm()

            cont.resume(delete)
        }
    }

    private class UpdateHolidayTransaction(
        private val holiday: Holiday,
        private val dao: HolidayDao,
        private val cont: Continuation<Int>
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            // Only existing, valid holidays are written back
            if (holiday.isValid() && realm
                    .where<RealmHoliday>()
                    .equalTo("_id", holiday.id)
                    .count() > 0
            ) {
                // Replaces the stored row with one built from holiday and dao.ownerId.
                realm.insertOrUpdate(RealmHoliday(holiday, dao.ownerId))
                cont.resume(1)
            } else {
                cont.resume(0)
            }

        }
    }

    private class GetAllHolidaysTransaction(
        private val cont: Continuation<List<Holiday>>
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            // Sorting happens in memory after findAll with SortKeyComparator, which orders like
            // SortComparator, so getAll and observeAll give the same order.
            val list = realm
                .where<RealmHoliday>()
                .findAll()
                .sortedWith(SortKeyComparator())
                .map { it.toHoliday() }

            cont.resume(list)
        }

        private class SortKeyComparator : Comparator<RealmHoliday> {
            override fun compare(l: RealmHoliday, r: RealmHoliday): Int {
                return compareValues(l.sortKey(), r.sortKey())
            }
        }
    }
}
