/*
 * Keeps the app's teacher list, reading and writing either the injected DAO or Firestore documents
 * under syncedPlanners/{plannerId}/teachers, depending on syncState. start watches the sync
 * setting and the selected planner, and swaps a snapshot listener on that planner's teachers
 * collection. Each snapshot fills localTrigger, which is joined with the planner snapshots to
 * attach Planner objects, then debounced and copied into Realm, while removed documents are
 * deleted locally. stop tears the listener down again. Readers query teachersState, which picks
 * the remote list when sync is on and the DAO list otherwise.
 */
package app.repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import zalbevik.android.gradehelper.data.firestore.model.FirestoreTeacher
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Teacher
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import app.planner.storage.teacherDao
import dao2.TeacherDao
import app.firestore.CollectionDocumentId

class TeacherRepository(
    context: Context,
    private val plannerRepo: PlannerRepository,
    private val teacherDao: TeacherDao,
    externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) : BaseRepository(context, externalScope), LessonSyncController {

    /**
     * The collector launched by start; start checks it so that repeated calls do not launch a
     * second collector.
     */
    private var syncJob: Job? = null
    /**
     * Planner whose collection is currently listened to, so listenToPlannerStatic can skip
     * re-registering the same one; it is set back to null on a listener error or on removal, so
     * that the next call registers again.
     */
    private var plannerId: String? = null
    private var listenerRegistration: ListenerRegistration? = null
    /**
     * Pending or finished registration coroutine from listenToPlanner; it is cancelled before a
     * new one starts.
     */
    private var listenJob: Job? = null

    /**
     * Sharing is Lazily started, but teachersState collects this flow eagerly, so the DAO is
     * observed as soon as the repository is built.
     */
    private val teachersFlow = teacherDao.observeTeachers()
        .asFlow()
        .stateIn(
            scope = externalScope,
            started = SharingStarted.Lazily,
            initialValue = emptyList()
        )

    // Teachers received from the remote listener, not yet joined with their planners
    private val localTrigger = MutableStateFlow<List<TeacherWithIds>?>(null)

    /**
     * Null while planner snapshots are not loaded, and also while no remote snapshot has arrived.
     * Teachers whose plannerId has no matching planner are dropped: with two teachers in loaded
     * planner A and one in unloaded planner B, the result has two entries.
     */
    private val plannerTeachersFlow: StateFlow<List<Teacher>?> = combine(
        localTrigger,
        plannerRepo.plannerSnapshotsState
    ) { teachersWithIds, planners ->
        if (planners == null) {
            null
        } else {
            val plannersById = planners.associateBy { it.id }
            teachersWithIds?.mapNotNull { teacherWithIds ->
                plannersById[teacherWithIds.plannerId]?.let { teacherWithIds.withPlanner(it) }
            }
        }
    }.stateIn(
        scope = externalScope,
        started = SharingStarted.Eagerly,
        initialValue = null
    )

    /**
     * With sync on, a null remote list counts as empty; with sync off, only the DAO list is used,
     * whatever the listener holds.
     */
    private val teachersState: StateFlow<List<Teacher>> = combine(
        syncState,
        teachersFlow,
        plannerTeachersFlow
    ) { syncEnabled, localTeachers, remoteTeachers ->
        if (syncEnabled) remoteTeachers ?: emptyList() else localTeachers
    }.stateIn(
        scope = externalScope,
        started = SharingStarted.Eagerly,
        initialValue = emptyList()
    )

    init {
        // Mirror the remote teachers into the local database
        externalScope.launch {
            // Runs on the base class's dispatcher; debounce keeps only the last list of a burst
            // that arrives within one second.
            withContext(dispatcher) {
                plannerTeachersFlow
                    .debounce(1000L)
                    .collect { teachers ->
                        if (teachers == null) return@collect

                        // A Realm instance is opened and closed around each write on the
                        // collecting thread, and it is not kept between emissions.
                        val realm = Realm.getDefaultInstance()
                        realm.teacherDao().insertTeachers(teachers)
                        realm.close()
                    }
            }
        }
    }

    override fun start() {
        if (syncJob?.isActive == true) return
        Log.d(TAG, "Starting to listen to remote changes")
        syncJob = externalScope.launch {
            // The user id and planner values are ignored, and any change to them only re-evaluates
            // the expression. distinctUntilChanged lets a new listener start only when the derived
            // id changes; sync off or a blank selection yields null.
            combine(
                syncState,
                currentUserId,
                plannerRepo.combinedPlanners,
                plannerRepo.selectedPlannerPref.asFlow()
            ) { syncEnabled, _, _, selectedPlannerId ->
                if (syncEnabled && !selectedPlannerId.isBlank()) selectedPlannerId else null
            }.distinctUntilChanged()
                .collect { selectedPlannerId ->
                    if (selectedPlannerId != null) {
                        listenToPlanner(selectedPlannerId)
                    } else {
                        // Cancels a registration still waiting in its delay before dropping any
                        // active listener.
                        listenJob?.cancel()
                        removeListenerStatic()
                    }
                }
        }
    }

    /**
     * Cancels both jobs and clears plannerId through removeListenerStatic, so a later start
     * registers the planner again.
     */
    override fun stop() {
        Log.d(TAG, "Stopping to listen to remote changes")
        syncJob?.cancel()
        syncJob = null
        listenJob?.cancel()
        removeListenerStatic()
    }

    /**
     * Null until both planners and a remote snapshot are available, unlike the lists below.
     */
    fun getTeachersFlow(): StateFlow<List<Teacher>?> = plannerTeachersFlow

    /**
     * Despite its name, this returns the remote list whenever sync is on.
     */
    fun getLocalTeachersFlow(): StateFlow<List<Teacher>> = teachersState

    /**
     * The target is chosen from syncState at call time; it is not re-checked if sync toggles
     * during the call.
     */
    suspend fun insertTeacher(teacher: Teacher): String? = if (syncState.value) {
        insertRemoteTeacher(teacher)
    } else {
        insertLocalTeacher(teacher)
    }

    /**
     * The remote flag is passed as localFallback: when true, Firestore commits are started but not
     * awaited.
     */
    suspend fun insertTeachers(teachers: List<Teacher>, remote: Boolean = true): List<String> =
        if (syncState.value) {
            insertRemoteTeachers(teachers, remote)
        } else {
            insertLocalTeachers(teachers)
        }

    suspend fun updateTeacher(teacher: Teacher): Boolean = if (syncState.value) {
        updateRemoteTeacher(teacher)
    } else {
        updateLocalTeacher(teacher)
    }

    suspend fun deleteTeacher(teacher: Teacher): Boolean = if (syncState.value) {
        deleteRemoteTeacher(teacher)
    } else {
        deleteLocalTeacher(teacher)
    }

    /**
     * LOCAL reads the DAO list and REMOTE the sync-selected list, or empty when sync is off. A
     * null source gives whatever teachersState holds.
     */
    fun getTeachersByFilter(source: SyncSource? = null): List<Teacher> = when (source) {
        SyncSource.LOCAL -> teachersFlow.value.toList()
        SyncSource.REMOTE -> if (syncState.value) teachersState.value else emptyList()
        else -> teachersState.value.toList()
    }.toList()

    /**
     * Searches only the current snapshot; both the planner id and the teacher id must match.
     */
    fun findTeacher(plannerId: String, teacherId: String): Teacher? {
        return teachersState.value.find { teacher ->
            teacher.planner?.id == plannerId && teacher.id == teacherId
        }
    }

    /**
     * The LiveData re-emits every time teachersState changes, including when sync switches
     * sources.
     */
    fun getTeacher(plannerId: String, teacherId: String): LiveData<Teacher?> {
        return teachersState.map { teachers ->
            teachers.find { it.planner?.id == plannerId && it.id == teacherId }
        }.asLiveData()
    }

    fun getTeachers(plannerId: String): LiveData<List<Teacher>> {
        return teachersState.map { teachers ->
            teachers.filter { it.planner?.id == plannerId }
        }.asLiveData()
    }

    private suspend fun insertLocalTeacher(teacher: Teacher) =
        teacherDao.insertTeacher(teacher)

    private suspend fun insertLocalTeachers(teachers: List<Teacher>) =
        teacherDao.insertTeachers(teachers).filterNotNull()

    private suspend fun deleteLocalTeacher(teacher: Teacher) =
        teacherDao.deleteTeacher(teacher)

    /**
     * True when at least one row was updated.
     */
    private suspend fun updateLocalTeacher(teacher: Teacher): Boolean =
        teacherDao.updateTeacher(teacher) > 0

    // The Realm mirror only inserts, so teachers removed remotely are deleted here.
    private suspend fun applyChanges(removedIds: List<String>) =
        teacherDao.deleteTeachers(removedIds)

    /**
     * Teachers without a planner are skipped, and each document is keyed by teacher.id. Writes are
     * grouped 400 per batch, below Firestore's 500-write batch limit, so 900 teachers commit as
     * 400, 400 and 100.
     */
    private suspend fun insertRemoteTeachers(
        teachers: List<Teacher>,
        localFallback: Boolean
    ): List<String> {
        val docsWithData = teachers.mapNotNull { teacher ->
            val firestoreTeacher = FirestoreTeacher(teacher)
            firestoreTeacher.planner?.id?.let { plannerId ->
                val doc = firestore.collection("syncedPlanners")
                    .document(plannerId)
                    .collection("teachers")
                    .document(teacher.id)

                doc to firestoreTeacher.toMap()
            }
        }

        val ids = mutableListOf<String>()

        docsWithData.chunked(400).forEach { batch ->
            val fsBatch = firestore.batch()
            batch.forEach { (docRef, data) ->
                fsBatch.set(docRef, data)
            }
            val commitTask = fsBatch.commit()

            // A failed awaited commit is only logged.
            if (!localFallback) {
                try {
                    commitTask.await()
                } catch (e: Exception) {
                    Log.e(TAG, "Error inserting teachers to Firestore", e)
                }
            }

            // Ids are recorded whether or not the commit succeeded.
            batch.forEach { (docRef, _) ->
                ids.add(docRef.id)
            }
        }

        return ids
    }

    private fun insertRemoteTeacher(teacher: Teacher): String? {
        val plannerId = teacher.planner?.id ?: return null
        return try {
            val collection = firestore.collection("syncedPlanners")
                .document(plannerId)
                .collection("teachers")

            // Unlike the batch insert, a fresh document id is used instead of teacher.id, and that
            // id is returned.
            val documentId = CollectionDocumentId.getDocumentId()

            // The set is not awaited, so the catch only sees errors thrown while building the
            // request.
            collection.document(documentId).set(FirestoreTeacher(teacher).toMap())
            documentId
        } catch (e: Exception) {
            Log.e(TAG, "Error inserting teacher to Firestore", e)
            null
        }
    }

    private fun parseTeacherWithIds(document: DocumentSnapshot): TeacherWithIds? {
        // The planner id comes from the path: document, then the teachers collection, then the
        // planner document.
        val plannerId = document.reference.parent.parent?.id ?: return null
        return try {
            // A null parse throws here and, like any parse error, yields null.
            val firestoreTeacher = FirestoreTeacher.fromDocument(document)!!
            val teacher = firestoreTeacher.toTeacher()
            TeacherWithIds(teacher, plannerId)
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing teacher from document", e)
            null
        }
    }

    private suspend fun listenToPlannerStatic(pId: String) {
        // Re-selecting the planner already listened to keeps the existing registration.
        if (pId == plannerId) return

        removeListenerStatic()
        if (pId.isBlank()) return

        // This suspension point lets a cancelled listenJob stop before any listener is registered.
        delay(100)
        Log.d(TAG, "Starting listener registration for plannerId: $pId")
        listenerRegistration = firestore.collection("syncedPlanners")
            .document(pId)
            .collection("teachers")
            .limit(1000L)
            .addSnapshotListener { result, e ->
                if (e != null) {
                    Log.e(TAG, "Error listening to teacher collection", e)
                    // Clearing the id lets a later call for the same planner register again.
                    plannerId = null
                    return@addSnapshotListener
                }
                if (result != null) {
                    // Each snapshot replaces the whole list, capped at 1000 documents by the
                    // query.
                    localTrigger.value = result.documents.mapNotNull(::parseTeacherWithIds)
                    externalScope.launch {
                        withContext(Dispatchers.Main) {
                            applyChanges(result.documentChanges.extractRemovedIds())
                        }
                    }
                }
            }
        // Set only after registration, so the error callback above can still reset it.
        plannerId = pId
    }

    /**
     * Launched in externalScope, not as a child of syncJob. A pending registration is cancelled
     * when another planner is selected, the listener is removed, or stop is called.
     */
    private fun listenToPlanner(pId: String): Job {
        // Only the most recent planner selection may register.
        listenJob?.cancel()
        return externalScope.launch {
            listenToPlannerStatic(pId)
        }.also { listenJob = it }
    }

    /**
     * localTrigger keeps its last value here, so the remote list is not cleared.
     */
    private fun removeListenerStatic() {
        listenerRegistration?.remove()
        listenerRegistration = null
        plannerId = null
    }

    /**
     * The whole document is overwritten, and set is not awaited: true means the request was
     * issued, not that it was stored.
     */
    private fun updateRemoteTeacher(teacher: Teacher): Boolean {
        val plannerId = teacher.planner?.id ?: return false
        return try {
            val docRef = firestore.collection("syncedPlanners")
                .document(plannerId)
                .collection("teachers")
                .document(teacher.id)

            docRef.set(FirestoreTeacher(teacher).toMap())
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error updating teacher in Firestore", e)
            false
        }
    }

    /**
     * The delete is not awaited; true only means the request was issued.
     */
    private fun deleteRemoteTeacher(teacher: Teacher): Boolean {
        val plannerId = teacher.planner?.id ?: return false
        return try {
            val docRef = firestore.collection("syncedPlanners")
                .document(plannerId)
                .collection("teachers")
                .document(teacher.id)

            docRef.delete()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting teacher from Firestore", e)
            false
        }
    }

    /**
     * Pairs a parsed teacher with the planner id taken from its document path.
     */
    private data class TeacherWithIds(
        private val teacher: Teacher,
        val plannerId: String
    ) {
        fun withPlanner(planner: Planner): Teacher {
            // Mutates and returns the same Teacher instance rather than a copy.
            return teacher.apply {
                this.planner = planner
            }
        }
    }

    companion object {
        private const val TAG = "TeacherRepository"
    }
}
