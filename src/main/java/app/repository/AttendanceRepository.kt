/*
 * Keeps one list of attendance entries that follows either the local DAO or a remote listener, and
 * sends writes the same way. Remote documents arrive as entries paired with their planner id and
 * are joined with the planner snapshot into Attendance objects. localOrRemote gets both lists and
 * a writer that inserts the joined ones into Realm. Each write checks syncState at call time, goes
 * to Firestore or the DAO, then schedules a one-time sync. start() and stop() turn the remote
 * listener on and off.
 */
package app.repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import zalbevik.android.gradehelper.data.firestore.model.FirestoreAttendance
import app.planner.storage.Attendance
import app.planner.storage.attendanceDao
import dao2.AttendanceDao
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Attendance entries of the planners, from the local DAO or, with sync on, from
 * syncedPlanners/{plannerId}/attendances (mirrored into Realm), like the other repositories.
 */
class AttendanceRepository(
    context: Context,
    private val plannerRepo: PlannerRepository,
    private val attendanceDao: AttendanceDao,
    externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : BaseRepository(context, externalScope), LessonSyncController {

    /**
     * Collected eagerly from construction, so until the DAO first emits, readers see an empty
     * list.
     */
    private val localAttendances: StateFlow<List<Attendance>> = attendanceDao.observeAll().asFlow()
        .stateIn(externalScope, SharingStarted.Eagerly, emptyList())

    // Entries received from the remote listener, not yet joined with their planners
    private val remoteEntries = MutableStateFlow<List<Pair<FirestoreAttendance, String>>?>(null)

    /**
     * Null means not loaded yet: it stays null until both the listener and the planner snapshot
     * have delivered. For example, three entries where one names a planner missing from the
     * snapshot give a list of two.
     */
    private val remoteAttendances: StateFlow<List<Attendance>?> = combine(
        remoteEntries,
        plannerRepo.plannerSnapshotsState,
    ) { entries, planners ->
        if (entries == null || planners == null) return@combine null
        val plannersById = planners.associateBy { it.id }
        // Entries whose planner is not in the planner snapshot are dropped.
        entries.mapNotNull { (entry, pId) ->
            plannersById[pId]?.let { planner -> entry.toAttendance().apply { this.planner = planner } }
        }
    }.stateIn(externalScope, SharingStarted.Eagerly, null)

    private val attendances: StateFlow<List<Attendance>> = localOrRemote(localAttendances, remoteAttendances) { realm, list ->
        realm.attendanceDao().insertAll(list)
    }

    // syncedPlanners/{plannerId}/attendances/{id}; unparsable documents are dropped.
    private val remoteListener = PlannerCollectionListener(plannerRepo, "attendances", { snapshot, pId ->
        remoteEntries.value = snapshot.documents.mapNotNull { doc -> FirestoreAttendance.fromDocument(doc)?.let { it to pId } }
    }, { removedIds -> attendanceDao.deleteAll(removedIds) })

    override fun start() = remoteListener.start()

    override fun stop() = remoteListener.stop()

    private fun attendances(pId: String) = remoteListener.collection(pId)

    fun observeAttendances(plannerId: String): LiveData<List<Attendance>> =
        attendances.map { list -> list.filter { it.planner?.id == plannerId } }.asLiveData()

    /**
     * Reads the current value without waiting, so before the first emission it returns null even
     * for an entry that exists.
     */
    fun findAttendance(plannerId: String, attendanceId: String): Attendance? =
        attendances.value.firstOrNull { it.planner?.id == plannerId && it.id == attendanceId }

    /** The new entry's id, or null when it has no planner or the write fails. */
    suspend fun insertAttendance(attendance: Attendance): String? {
        val id = if (syncState.value) {
            if (writeRemote(attendance)) attendance.id else null
        } else {
            attendanceDao.insert(attendance)
        }
        scheduleOneTimeSync()
        return id
    }

    /** Saves the changes of an existing entry. */
    suspend fun pushAttendance(attendance: Attendance): Boolean {
        // A local update counts as saved only when at least one row changed, so an unknown id
        // gives false.
        val saved = if (syncState.value) writeRemote(attendance) else attendanceDao.update(attendance) > 0
        scheduleOneTimeSync()
        return saved
    }

    suspend fun syncAttendance(attendance: Attendance): Boolean = pushAttendance(attendance)

    suspend fun deleteAttendance(attendance: Attendance): Boolean {
        val deleted = if (syncState.value) {
            // This return leaves the whole method, so a missing planner gives false and no sync is
            // scheduled.
            val pId = attendance.planner?.id ?: return false
            try {
                // True once delete() is called without throwing. Its returned task is not awaited,
                // so the catch only sees exceptions raised by the call itself.
                attendances(pId).document(attendance.id).delete()
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error deleting attendance from Firestore", e)
                false
            }
        } else {
            attendanceDao.delete(attendance)
        }
        scheduleOneTimeSync()
        return deleted
    }

    private fun writeRemote(attendance: Attendance): Boolean {
        val pId = attendance.planner?.id ?: return false
        return try {
            // The document id is the entry's own id and set() writes the whole map, so insert and
            // update both overwrite any document with that id.
            attendances(pId).document(attendance.id).set(FirestoreAttendance(attendance).toMap())
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error writing attendance to Firestore", e)
            false
        }
    }

    companion object {
        private const val TAG = "AttendanceRepository"
    }
}
