package app.repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import zalbevik.android.gradehelper.data.firestore.model.FirestoreSubject
import zalbevik.android.gradehelper.realm.Subject
import dao2.SubjectDao
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.planner.storage.subjectDao

/**
 * Subjects of the planners, from the local DAO or, with sync on, from
 * syncedPlanners/{plannerId}/subjects (mirrored into Realm), like the other repositories.
 */
class SubjectRepository(
    context: Context,
    private val plannerRepo: PlannerRepository,
    private val subjectDao: SubjectDao,
    externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : BaseRepository(context, externalScope), LessonSyncController {

    private var syncJob: Job? = null
    private var plannerId: String? = null
    private var listenerRegistration: ListenerRegistration? = null

    private val localSubjects: StateFlow<List<Subject>> = subjectDao.observeAll().asFlow()
        .stateIn(externalScope, SharingStarted.Eagerly, emptyList())

    // Subjects received from the remote listener, with the id of their planner
    private val remoteSubjectsWithIds = MutableStateFlow<List<Pair<Subject, String>>?>(null)

    private val remoteSubjects: StateFlow<List<Subject>?> = combine(
        remoteSubjectsWithIds,
        plannerRepo.plannerSnapshotsState,
    ) { subjectsWithIds, planners ->
        if (subjectsWithIds == null || planners == null) return@combine null
        val plannersById = planners.associateBy { it.id }
        // Subjects whose planner is not in the planner snapshot are dropped.
        subjectsWithIds.mapNotNull { (subject, pId) ->
            plannersById[pId]?.let { subject.apply { planner = it } }
        }
    }.stateIn(externalScope, SharingStarted.Eagerly, null)

    /** Local subjects, or the remote ones while sync is on. */
    val subjectsFlowState: StateFlow<List<Subject>> = combine(
        syncState,
        localSubjects,
        remoteSubjects,
    ) { syncEnabled, local, remote ->
        if (syncEnabled) remote ?: emptyList() else local
    }.stateIn(externalScope, SharingStarted.Eagerly, emptyList())

    init {
        // Mirror the remote subjects into the local database
        externalScope.launch {
            withContext(dispatcher) {
                remoteSubjects.debounce(1000L).collect { subjects ->
                    if (subjects == null) return@collect
                    Realm.getDefaultInstance().use { realm -> realm.subjectDao().insertAll(subjects) }
                }
            }
        }
    }

    override fun start() {
        if (syncJob?.isActive == true) return
        syncJob = externalScope.launch {
            combine(
                syncState,
                currentUserId,
                plannerRepo.selectedPlannerPref.asFlow(),
            ) { syncEnabled, userId, selectedPlannerId ->
                if (syncEnabled && userId != null && selectedPlannerId.isNotBlank()) selectedPlannerId else null
            }.distinctUntilChanged().collect { pId ->
                if (pId != null) listenToPlanner(pId) else removeListener()
            }
        }
    }

    override fun stop() {
        syncJob?.cancel()
        syncJob = null
        removeListener()
    }

    private fun listenToPlanner(pId: String) {
        if (pId == plannerId) return
        removeListener()
        plannerId = pId
        listenerRegistration = subjects(pId)
            .limit(1000L)
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.e(TAG, "Error listening to subject collection", e)
                    plannerId = null
                    return@addSnapshotListener
                }
                if (snapshot == null) return@addSnapshotListener
                remoteSubjectsWithIds.value = snapshot.documents.mapNotNull(::parseSubject)
                // The Realm mirror only inserts, so subjects removed remotely are deleted here.
                val removedIds = snapshot.documentChanges.extractRemovedIds()
                if (removedIds.isNotEmpty()) externalScope.launch { subjectDao.deleteAll(removedIds) }
            }
    }

    private fun removeListener() {
        listenerRegistration?.remove()
        listenerRegistration = null
        plannerId = null
    }

    private fun subjects(pId: String) =
        firestore.collection("syncedPlanners").document(pId).collection("subjects")

    private fun parseSubject(document: DocumentSnapshot): Pair<Subject, String>? {
        // syncedPlanners/{plannerId}/subjects/{subjectId}
        val pId = document.reference.parent.parent?.id ?: return null
        return try {
            FirestoreSubject.fromDocument(document)!!.toSubject() to pId
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing subject from document", e)
            null
        }
    }

    fun observePlanner(plannerId: String): LiveData<List<Subject>> =
        subjectsFlowState.map { subjects -> subjects.filter { it.planner?.id == plannerId } }.asLiveData()

    fun observePlannerTermSubjects(plannerId: String, termId: Long): LiveData<List<Subject>> =
        subjectsFlowState.map { subjects ->
            subjects.filter { subject ->
                subject.planner?.id == plannerId && subject.terms?.any { it.id == termId } == true
            }
        }.asLiveData()

    fun observeSubject(plannerId: String, subjectId: String): LiveData<Subject?> =
        subjectsFlowState.map { subjects ->
            subjects.firstOrNull { it.planner?.id == plannerId && it.id == subjectId }
        }.asLiveData()

    fun findSubjectByPlannerAndId(plannerId: String, subjectId: String): Subject? =
        subjectsFlowState.value.firstOrNull { it.planner?.id == plannerId && it.id == subjectId }

    fun getSubjectsForPlanner(plannerId: String): List<Subject> =
        subjectsFlowState.value.filter { it.planner?.id == plannerId }

    /** True when a subject of the current list already has this name. */
    fun isSubjectNameTaken(name: String): Boolean =
        subjectsFlowState.value.any { it.name == name }

    /** Inserts the subject; its id, or null when it has no planner or the write fails. */
    suspend fun saveSubject(subject: Subject): String? {
        val id = if (syncState.value) {
            val pId = subject.planner?.id ?: return null
            try {
                subjects(pId).document(subject.id).set(FirestoreSubject(subject).toMap())
                subject.id
            } catch (e: Exception) {
                Log.e(TAG, "Error inserting subject to Firestore", e)
                null
            }
        } else {
            subjectDao.insert(subject)
        }
        scheduleOneTimeSync()
        return id
    }

    /** The subject screens' save of a new subject. */
    suspend fun isSubjectSynced(subject: Subject): Boolean = saveSubject(subject) != null

    suspend fun updateSubject(subject: Subject): Boolean {
        val updated = if (syncState.value) {
            val pId = subject.planner?.id ?: return false
            try {
                subjects(pId).document(subject.id).set(FirestoreSubject(subject).toMap())
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error updating subject in Firestore", e)
                false
            }
        } else {
            subjectDao.update(subject) > 0
        }
        scheduleOneTimeSync()
        return updated
    }

    suspend fun saveSubjectRemoteOrLocal(subject: Subject): Boolean = updateSubject(subject)

    /** Deletes the subject with this id (the subjects screen's delete). */
    suspend fun isSubjectSyncedRemote(subjectId: String): Boolean {
        val subject = subjectsFlowState.value.firstOrNull { it.id == subjectId } ?: return false
        val deleted = if (syncState.value) {
            val pId = subject.planner?.id ?: return false
            try {
                subjects(pId).document(subject.id).delete()
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error deleting subject from Firestore", e)
                false
            }
        } else {
            subjectDao.delete(subject)
        }
        scheduleOneTimeSync()
        return deleted
    }

    companion object {
        private const val TAG = "SubjectRepository"
    }
}
