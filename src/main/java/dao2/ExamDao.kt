/*
 * Reads and writes ExamRealm records through the Realm that RealmDao holds, converting each record
 * to and from Exam. observeExams runs an async query, turns its results into LiveData and maps
 * every emitted list to a List<Exam> before handing it to liveQuery. Each suspend method wraps one
 * executeTransactionAsync call in suspendCoroutine, so the caller stays suspended until the
 * transaction block resumes it with a result. Records are matched by their _id field against the
 * Exam's id, and writes stamp ownerId onto every ExamRealm they build.
 */
package dao2

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.planner.storage.RealmManager
import app.planner.storage.toLiveData
import zalbevik.android.gradehelper.realm.Exam
import io.realm.Realm
import io.realm.exceptions.RealmPrimaryKeyConstraintException
import model.ExamRealm
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ExamDao : RealmDao {
    constructor(realmApp: RealmManager) : super(realmApp)
    constructor(realm: Realm, name: String?) : super(realm, name)

    companion object

    /**
     * liveQuery is handed toLiveExams as a function of Realm, so the query is built against
     * whichever Realm instance liveQuery supplies.
     */
    fun observeExams() = liveQuery { toLiveExams(it) }

    private fun toLiveExams(realm: Realm): LiveData<List<Exam>> {
        // findAllAsync returns at once and fills its results in the background, which is why the
        // results are observed as LiveData rather than read directly.
        val results = realm.where(ExamRealm::class.java).findAllAsync()
        val live = results.toLiveData()

        return live.map(::toExams)
    }

    private fun toExams(it: List<ExamRealm>) = it.map { it.toExam() }

    suspend fun deleteExam(exam: Exam) = suspendCoroutine<Boolean> { coroutine ->
        realm.executeTransactionAsync(
            {
                // The result is true only when a record with this id existed and was removed; an
                // unknown id deletes nothing and yields false.
                val result = it.where(ExamRealm::class.java).equalTo("_id", exam.id).findFirst()
                result?.deleteFromRealm()
                coroutine.resume(result != null)
            }
        )
    }

    suspend fun deleteExams(ids: List<String>) = suspendCoroutine<Boolean> { coroutine ->
        realm.executeTransactionAsync(
            {
                // deleteAllFromRealm reports whether any object was removed, so true means at
                // least one id matched, not all of them: ids [a, b] with only a stored still gives
                // true.
                val result = it.where(ExamRealm::class.java)
                    .`in`("_id", ids.toTypedArray())
                    .findAll()
                    .deleteAllFromRealm()
                coroutine.resume(result)
            }
        )
    }

    suspend fun getAllExams() = suspendCoroutine<List<Exam>> { coroutine ->
        realm.executeTransactionAsync(
            {
                // Each record is converted to an Exam inside the transaction, while its Realm is
                // still open.
                coroutine.resume(
                    it.where(ExamRealm::class.java)
                        .findAll()
                        .map { it.toExam() }
                )
            }
        )
    }

    suspend fun insertExam(exam: Exam) = suspendCoroutine<String?> { coroutine ->
        realm.executeTransactionAsync(
            {
                try {
                    // insertOrUpdate replaces any object with the same primary key, and the id
                    // handed back is the caller's own exam.id.
                    it.insertOrUpdate(ExamRealm(exam, ownerId))
                    coroutine.resume(exam.id)
                } catch (e: RealmPrimaryKeyConstraintException) {
                    Log.e("ExamDao", "Failed to insert Exam", e)
                    coroutine.resume(null)
                }
            }
        )
    }

    suspend fun insertExams(exams: List<Exam>) = suspendCoroutine<List<String?>> { coroutine ->
        realm.executeTransactionAsync(
            {
                try {
                    // All exams go to Realm in one insertOrUpdate call; on success the ids return
                    // in input order, while the empty list on failure gives no per-item outcome.
                    val realmExams = exams.map { ExamRealm(it, ownerId) }
                    it.insertOrUpdate(realmExams)
                    coroutine.resume(exams.map { it.id })
                } catch (e: RealmPrimaryKeyConstraintException) {
                    Log.e("ExamDao", "Failed to insert Exam", e)
                    coroutine.resume(emptyList())
                }
            }
        )
    }

    suspend fun updateExam(exam: Exam): Int = suspendCoroutine { coroutine ->
        realm.executeTransactionAsync(
            {
                // The existence check stops this from creating a record, since insertOrUpdate
                // alone would insert a missing one; the Int acts as a row count, 1 for a match and
                // 0 when the id is absent.
                val existing = it.where(ExamRealm::class.java).equalTo("_id", exam.id).count() > 0
                if (existing) {
                    it.insertOrUpdate(ExamRealm(exam, ownerId))
                    coroutine.resume(1)
                } else {
                    coroutine.resume(0)
                }
            }
        )
    }
}
