/*
 * Reads and writes TeacherRealm records through the Realm that RealmDao holds, converting each
 * record to and from Teacher. observeTeachers runs an async query over all teachers, exposes the
 * results as LiveData and maps every emitted list to a List<Teacher> before passing it through
 * liveQuery. Every suspend method turns one executeTransactionAsync call into a coroutine result
 * with suspendCoroutine, so callers wait until the transaction block calls resume. Lookups compare
 * the _id field with Teacher.id, and every TeacherRealm built for a write carries ownerId.
 */
package dao2

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.planner.storage.RealmManager
import app.planner.storage.toLiveData
import zalbevik.android.gradehelper.realm.Teacher
import io.realm.Realm
import io.realm.exceptions.RealmPrimaryKeyConstraintException
import model.TeacherRealm
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class TeacherDao : RealmDao {
    constructor(realmApp: RealmManager) : super(realmApp)
    constructor(realm: Realm, name: String?) : super(realm, name)

    companion object

    /**
     * The query builder is passed to liveQuery rather than run here, so it only runs when
     * liveQuery calls it with a Realm.
     */
    fun observeTeachers() = liveQuery { toLiveTeachers(it) }

    private fun toLiveTeachers(realm: Realm): LiveData<List<Teacher>> {
        // The async query delivers its rows later; toLiveData and map turn each delivery into a
        // fresh List<Teacher>.
        val results = realm.where(TeacherRealm::class.java).findAllAsync()
        val live = results.toLiveData()

        return live.map(::toTeachers)
    }

    private fun toTeachers(it: List<TeacherRealm>) = it.map { it.toTeacher() }

    suspend fun deleteTeacher(teacher: Teacher) = suspendCoroutine<Boolean> { coroutine ->
        realm.executeTransactionAsync(
            {
                // findFirst gives null when no teacher has this id, so the delete is skipped and
                // false is returned; otherwise the record is removed and true returned.
                val result = it.where(TeacherRealm::class.java).equalTo("_id", teacher.id).findFirst()
                result?.deleteFromRealm()
                coroutine.resume(result != null)
            }
        )
    }

    suspend fun deleteTeachers(ids: List<String>) = suspendCoroutine<Boolean> { coroutine ->
        realm.executeTransactionAsync(
            {
                // The in filter matches any listed id; deleteAllFromRealm answers true when
                // something was deleted, so ids [x, y] with only y stored returns true, and none
                // stored returns false.
                val result = it.where(TeacherRealm::class.java)
                    .`in`("_id", ids.toTypedArray())
                    .findAll()
                    .deleteAllFromRealm()
                coroutine.resume(result)
            }
        )
    }

    suspend fun getAllTeachers() = suspendCoroutine<List<Teacher>> { coroutine ->
        realm.executeTransactionAsync(
            {
                // Conversion to Teacher happens inside the transaction block, before the Realm it
                // reads from is closed.
                coroutine.resume(
                    it.where(TeacherRealm::class.java)
                        .findAll()
                        .map { it.toTeacher() }
                )
            }
        )
    }

    suspend fun insertTeacher(teacher: Teacher) = suspendCoroutine<String?> { coroutine ->
        realm.executeTransactionAsync(
            {
                try {
                    // Because insertOrUpdate overwrites an object sharing the primary key, calling
                    // this twice with one teacher leaves a single record; the id returned is
                    // teacher.id as supplied.
                    it.insertOrUpdate(TeacherRealm(teacher, ownerId))
                    coroutine.resume(teacher.id)
                } catch (e: RealmPrimaryKeyConstraintException) {
                    Log.e("TeacherDao", "Failed to insert Teacher", e)
                    coroutine.resume(null)
                }
            }
        )
    }

    suspend fun insertTeachers(teachers: List<Teacher>) = suspendCoroutine<List<String?>> { coroutine ->
        realm.executeTransactionAsync(
            {
                try {
                    // Every teacher is converted first and written in a single insertOrUpdate
                    // call; the returned ids follow the input order, and the empty list on a
                    // primary key exception carries no per-teacher result.
                    val realmTeachers = teachers.map { TeacherRealm(it, ownerId) }
                    it.insertOrUpdate(realmTeachers)
                    coroutine.resume(teachers.map { it.id })
                } catch (e: RealmPrimaryKeyConstraintException) {
                    Log.e("TeacherDao", "Failed to insert Teacher", e)
                    coroutine.resume(emptyList())
                }
            }
        )
    }

    suspend fun updateTeacher(teacher: Teacher): Int = suspendCoroutine { coroutine ->
        realm.executeTransactionAsync(
            {
                // Counting matches first keeps this an update only: an absent id writes nothing
                // and returns 0, while a present one is overwritten and returns 1.
                val existing = it.where(TeacherRealm::class.java).equalTo("_id", teacher.id).count() > 0
                if (existing) {
                    it.insertOrUpdate(TeacherRealm(teacher, ownerId))
                    coroutine.resume(1)
                } else {
                    coroutine.resume(0)
                }
            }
        )
    }
}
