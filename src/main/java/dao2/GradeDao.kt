/*
 * Stores, reads and deletes grades in Realm, turning stored GradeRealm objects into plain Grade
 * values on the way out and building GradeRealm objects stamped with the DAO's ownerId on the way
 * in. Reads come either as LiveData through the inherited liveQuery helper or as one-shot suspend
 * calls. Each suspend method wraps an asynchronous Realm write transaction in suspendCoroutine and
 * resumes the caller from inside that transaction, except insertGrade, which resumes from the
 * transaction's success or error callback.
 */
package dao2

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.planner.storage.Grade
import app.planner.storage.RealmManager
import app.planner.storage.toLiveData
import entity.GradeRealm
import io.realm.Realm
import io.realm.exceptions.RealmPrimaryKeyConstraintException
import io.realm.kotlin.where
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class GradeDao : RealmDao {

    constructor(realmApp: RealmManager) : super(realmApp)

    constructor(realm: Realm, userId: String?) : super(realm, userId)

    companion object

    /**
     * Hands findAllGradesLive to the inherited liveQuery, which supplies the Realm instance the
     * query runs against.
     */
    fun getGradesLive(): LiveData<List<Grade>> {
        return liveQuery { realm ->
            findAllGradesLive(realm)
        }
    }

    private fun findAllGradesLive(realm: Realm): LiveData<List<Grade>> {
        // findAllAsync returns at once and fills its results in the background, so building the
        // LiveData does not block the caller.
        val results = realm.where<GradeRealm>().findAllAsync()
        val resultsLiveData = results.toLiveData()
        // The mapped list holds plain Grade values, so observers never touch Realm objects.
        return resultsLiveData.map(::mapGrades)
    }

    private fun mapGrades(grades: List<GradeRealm>): List<Grade> {
        return grades.map { it.toGrade() }
    }

    /**
     * Deletes in one transaction every grade whose _id is in gradeIds and resumes with what
     * deleteAllFromRealm reports, true when at least one object was removed; ids with no match are
     * ignored.
     */
    suspend fun deleteGrades(gradeIds: List<String>): Boolean =
            suspendCoroutine { continuation ->
                realm.executeTransactionAsync { realm ->
                    val filtered = realm.where<GradeRealm>()
                            .`in`("_id", gradeIds.toTypedArray())
                            .findAll()
                    val result = filtered.deleteAllFromRealm()
                    continuation.resume(result)
                }
            }

    suspend fun deleteGrade(grade: Grade): Boolean =
            suspendCoroutine { continuation ->
                realm.executeTransactionAsync { realm ->
                    val filtered = realm.where<GradeRealm>()
                            .equalTo("_id", grade.id)
                            .findFirst()
                    // deleteFromRealm returns Unit, so the comparison is true exactly when a grade
                    // with that id was found and removed, and false when findFirst gave null.
                    val result = filtered?.deleteFromRealm() != null

                    continuation.resume(result)
                }
            }

    /**
     * Resumes with the id of every stored grade, not with the grades themselves.
     */
    suspend fun getAllGrades(): List<String> = suspendCoroutine { continuation ->
        realm.executeTransactionAsync { realm ->
            val grades = realm.where<GradeRealm>().findAll()
            val ids = grades.map { it.id }

            continuation.resume(ids)
        }
    }

    suspend fun insertGrades(grades: List<Grade>): List<String> =
            suspendCoroutine { continuation ->
                realm.executeTransactionAsync { realm ->
                    try {
                        val realmGrades = grades.map { grade ->
                            GradeRealm(grade, ownerId)
                        }
                        realm.insertOrUpdate(realmGrades)

                        val gradeIds = grades.map { it.id }

                        continuation.resume(gradeIds)
                    } catch (e: RealmPrimaryKeyConstraintException) {
                        Log.e("GradeDao", "Failed to insert Grade", e)
                        // On a key clash the caller gets an empty list instead of the ids, so none
                        // of the batch is reported as saved.
                        continuation.resume(emptyList())
                    }
                }
            }

    /**
     * The id is kept in result and only handed back by the success callback after the transaction
     * commits; any other failure thrown out of the transaction reaches the error callback and
     * resumes with null.
     */
    suspend fun insertGrade(grade: Grade): String? = suspendCoroutine { continuation ->
        var result: String? = null
        realm.executeTransactionAsync({ realm ->
            try {
                val realmGrade = GradeRealm(grade, ownerId)

                realm.insertOrUpdate(realmGrade)

                result = grade.id
            } catch (e: RealmPrimaryKeyConstraintException) {
                Log.e("GradeDao", "Failed to insert Grade", e)
                result = null
            }
        }, {
            continuation.resume(result)
        }, { e ->
            Log.e("GradeDao", "Failed to insert Grade", e)
            continuation.resume(null)
        })
    }

    /**
     * Only rewrites a grade that already exists: it counts matches for grade.id, writes and
     * resumes with 1 when there is at least one, and otherwise writes nothing and resumes with 0,
     * so an unknown id is never inserted.
     */
    suspend fun updateGrade(grade: Grade): Int = suspendCoroutine { continuation ->
        realm.executeTransactionAsync { realm ->
            val filtered = realm.where<GradeRealm>()
                    .equalTo("_id", grade.id)
                    .count()

            if (filtered > 0) {
                val realmGrade = GradeRealm(grade, ownerId)

                realm.insertOrUpdate(realmGrade)

                continuation.resume(1)
            } else {
                continuation.resume(0)
            }
        }
    }

}
