/*
 * Keeps a planner's terms in Realm, where each TermRealm carries an isActive flag and reads return
 * only active terms, converted to Term and ordered by index. Writes run synchronously through
 * executeTransaction, mostly via small Realm.Transaction classes that receive the coroutine
 * continuation and resume it from inside execute. Saving a planner's terms first writes inactive
 * placeholders numbered 1 up to that planner's highest stored number, then writes the given terms
 * as active.
 */
package dao2

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.planner.storage.RealmManager
import app.planner.storage.toLiveData
import zalbevik.android.gradehelper.realm.Term
import entity.PlannerRealm
import entity.TermRealm
import io.realm.Realm
import io.realm.exceptions.RealmPrimaryKeyConstraintException
import io.realm.kotlin.where
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class TermDao : RealmDao {
    constructor(realmApp: RealmManager) : super(realmApp)
    constructor(realm: Realm, ownerId: String?) : super(realm, ownerId)

    /** The active terms of every planner, sorted by number, again after each change. */
    fun getAll(): LiveData<List<Term>> = liveQuery { realm ->
        realm.where<TermRealm>().findAllAsync().toLiveData().map { list ->
            list.filter { it.isActive }.map { it.toTerm() }.sortedWith(TermComparator())
        }
    }

    /**
     * Gives the same filtered, index-sorted list as getAll, once rather than as LiveData;
     * executeTransaction blocks the calling thread until execute has run.
     */
    suspend fun getAllSorted(): List<Term> = suspendCoroutine {
        realm.executeTransaction(LoadSortedTermsTransaction(it))
    }

    /** Stores [terms] as the planner's active terms; resumes with their numbers. */
    suspend fun upsert(plannerId: String, terms: List<Term>): List<Long> = suspendCoroutine {
        // Passes the DAO itself so the transaction can read ownerId.
        realm.executeTransaction(SaveTermsTransaction(plannerId, terms, it, this))
    }

    /** Replaces every stored term with [terms], all active. */
    suspend fun replaceAll(terms: List<Term>) = suspendCoroutine<Unit> { continuation ->
        realm.executeTransaction { realm ->
            realm.where<TermRealm>().findAll().deleteAllFromRealm()
            // The delete and the inserts share one transaction, so no other reader sees the
            // emptied table between them.
            realm.insertOrUpdate(terms.map { TermRealm(it, ownerId = ownerId).apply { isActive = true } })
            continuation.resume(Unit)
        }
    }

    /** Deletes the terms with these numbers; true when any was stored. */
    suspend fun deleteLocal(indices: List<Long>): Boolean = suspendCoroutine {
        realm.executeTransaction(DeleteTermsByIndexTransaction(indices, it))
    }

    private class LoadSortedTermsTransaction(
            private val continuation: Continuation<List<Term>>
    ) : Realm.Transaction {

        override fun execute(realm: Realm) {
            val terms = realm.where<TermRealm>()
                    .findAll()
                    .filter { it.isActive }
                    .map { it.toTerm() }
                    .sortedWith(SortedTermComparator())

            continuation.resume(terms)
        }

        /**
         * compareValues puts a null index before any number: indices 3, null and 1 come out as
         * null, 1, 3.
         */
        class SortedTermComparator : Comparator<Term> {

            override fun compare(o1: Term?, o2: Term?): Int {
                return compareValues(o1?.index, o2?.index)
            }

        }

    }

    private class DeleteTermsByIndexTransaction(
            private val indices: List<Long>,
            private val continuation: Continuation<Boolean>
    ) : Realm.Transaction {

        override fun execute(realm: Realm) {
            // Matches on the index field, so a number with no stored term is simply skipped; the
            // result is what deleteAllFromRealm returns.
            val terms = realm.where<TermRealm>()
                    .`in`("index", indices.toTypedArray())
                    .findAll()
            val result = terms.deleteAllFromRealm()

            continuation.resume(result)
        }

    }

    /**
     * Orders by index the same way as SortedTermComparator, with null indices first.
     */
    private class TermComparator : Comparator<Term> {

        override fun compare(o1: Term?, o2: Term?): Int {
            return compareValues(o1?.index, o2?.index)
        }

    }

    private class SaveTermsTransaction(
            private val plannerId: String,
            private val terms: List<Term>,
            private val continuation: Continuation<List<Long>>,
            private val dao: TermDao
    ) : Realm.Transaction {

        override fun execute(realm: Realm) {
            // The planner value is taken from the PlannerRealm with this _id; if there is none,
            // nothing is written and the caller gets an empty list.
            val planner = realm.where<PlannerRealm>()
                    .equalTo("_id", plannerId)
                    .findAll()
                    .firstOrNull()
                    ?.planner

            if (null == planner) {
                continuation.resume(emptyList())
                return
            }

            // Highest number among this planner's stored terms, or null when it has none, in which
            // case no placeholders are written.
            val maxTerm = realm.where<TermRealm>()
                    .equalTo("planner._id", plannerId)
                    .findAll()
                    .maxOfOrNull { it.number }

            // Store every index up to the highest existing one as inactive first
            maxTerm?.let {
                (1..it).map { number ->
                    Term(number, planner, null, null, null)
                }.map {
                    // With a highest number of 4 this builds four terms numbered 1 to 4 with only
                    // the planner set, each marked inactive.
                    TermRealm(
                            it,
                            ownerId = dao.ownerId
                    ).apply {
                        isActive = false
                    }
                }.also { disactivatedTerms ->
                    realm.insertOrUpdate(disactivatedTerms)
                }
            }

            try {
                val realmTerms = terms.map {
                    TermRealm(
                            it,
                            ownerId = dao.ownerId
                    ).apply {
                        isActive = true
                    }
                }
                realm.insertOrUpdate(realmTerms)

                // Resumes with the index of each given term in input order, not with anything read
                // back from Realm.
                val termIndices = terms.map { it.index }.toList()

                continuation.resume(termIndices)
            } catch (e: RealmPrimaryKeyConstraintException) {
                Log.e("TermDao", "Failed to insert Term", e)
                // Unlike the grade inserts, a key clash reaches the caller as an exception through
                // the continuation.
                continuation.resumeWithException(e)
            }
        }

    }

}
