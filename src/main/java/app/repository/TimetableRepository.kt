/*
 * Keeps timetables in Realm through TimetableDao and, when syncState is true, in Firestore under
 * syncedPlanners/{plannerId}/timetables. Reads go through timetablesWithPlanners, which shows the
 * local DAO list when sync is off and the Firestore-backed list when it is on. start() watches the
 * sync flag and the selected planner and attaches one snapshot listener for that planner. Its
 * parsed documents flow through plannerIdFlow, are joined with plannerRepo's planner snapshots
 * into selectedTimetables, and are copied into Realm after a one-second debounce. Writes check
 * syncState.value at call time, and listenerRegistration and currentPlannerId are only changed
 * while holding the repository's monitor.
 */
package app.repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import dao2.TimetableDao
import app.planner.storage.timetableDao
import app.firestore.CollectionDocumentId
import app.livedata.StringPreference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import zalbevik.android.gradehelper.data.firestore.model.FirestoreTimetable
import zalbevik.android.gradehelper.realm.Timetable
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
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Repository for managing timetable data locally and remotely.
 *
 * This class extends [BaseRepository] and provides CRUD operations for [Timetable] instances.
 * It supports both local storage (Realm) and remote synchronization (Firestore), depending
 * on the user's synchronization preferences.
 *
 * The repository observes timetable data from a local database and dynamically switches
 * between local and synced planner timetables based on synchronization state.
 *
 * @param context Application context.
 * @param externalScope Coroutine scope used for background sync operations.
 * @param plannerRepo Planner repository for interactions with planning storage.
 */
class TimetableRepository(
    context: Context,
    private val plannerRepo: PlannerRepository,
    private val timetableDao: TimetableDao,
    externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) : BaseRepository(context, externalScope),
    LessonSyncController {
    /**
     * Outer collector launched by start(); while it is active, further start() calls do nothing.
     */
    private var listenerJob: Job? = null
    /**
     * Planner whose snapshot listener is attached; it is set only after registration succeeds and
     * is cleared on detach or on a listener error, so the same planner can be attached again.
     */
    private var currentPlannerId: String? = null
    private var listenerRegistration: ListenerRegistration? = null
    /**
     * Job running listenToPlanner for the current planner; it is cancelled whenever the selected
     * planner or the sync flag changes.
     */
    private var plannerListenerJob: Job? = null

    /**
     * Eager sharing keeps .value current for the synchronous getters; it reads as empty until the
     * DAO first emits.
     */
    private val timetables: StateFlow<List<Timetable>> =
        timetableDao.observeAll().asFlow().stateIn(externalScope, SharingStarted.Eagerly, emptyList())

    /**
     * Null means no Firestore snapshot has arrived yet, which is kept apart from an empty
     * collection.
     */
    private val plannerIdFlow = MutableStateFlow<List<TimetableWithPlannerId>?>(null)

    private val selectedTimetables: StateFlow<List<Timetable>?> =
        combine(plannerIdFlow, plannerRepo.plannerSnapshotsState) { timetablesWithPlanners, planners ->
            if (planners == null || timetablesWithPlanners == null) {
                // Until both the snapshot and the planner list are known there is nothing to show,
                // and timetablesWithPlanners falls back to an empty list.
                return@combine null
            }
            // If planner ids are duplicated, associateBy keeps the last planner for each id.
            val plannersById = planners.associateBy { it.id }
            timetablesWithPlanners.mapNotNull { item ->
                val planner = plannersById[item.plannerId]
                // The Timetable object from the parsed snapshot is mutated in place; a timetable
                // whose planner id is not in the planner list is dropped. For example, documents
                // under planner "p1" yield nothing while the planner snapshots lack "p1".
                item.timetable.apply {
                    if(planner == null) return@mapNotNull null
                    this.planner = planner
                }
            }
        }.stateIn(externalScope, SharingStarted.Eagerly, null)

    /**
     * With sync on, the synced list is used, or an empty list before both sources load; with sync
     * off, the full local DAO list is used.
     */
    val timetablesWithPlanners: StateFlow<List<Timetable>> = combine(
        syncState,
        timetables,
        selectedTimetables,
    ) { enabled, all, selected ->
        if(enabled) selected ?: emptyList()
        else all
    }.stateIn(externalScope, SharingStarted.Eagerly, emptyList())

    private val selectedTimetableIdPref =
        StringPreference(prefs, "selected_timetable_id", "")

    init {
        // Mirrors the synced timetables into the local Realm database
        externalScope.launch {
            withContext(dispatcher) {
                // A burst of snapshots within one second results in a single Realm write of the
                // latest list; a null value (not loaded yet) is skipped.
                getSelectedTimetables().debounce(1000L).collect { timetables ->
                    if (timetables == null) return@collect
                    // A Realm instance is opened and closed for each write on dispatcher,
                    // because Realm instances are bound to the thread that opened them.
                    val realm = Realm.getDefaultInstance()!!
                    realm.timetableDao().insertAll(timetables)
                    realm.close()
                }
            }
        }
    }

    override fun start() {
        if (listenerJob?.isActive == true) {
            return
        }

        Log.d("TimetableRepository", "Starting to listen to remote changes")

        listenerJob = externalScope.launch {
            // The user id and planner list values are ignored and only trigger re-evaluation, so
            // after distinctUntilChanged only a change of the sync flag or of the selected planner
            // id reaches collect; a blank id or disabled sync maps to null.
            combine(
                syncState,
                currentUserId,
                plannerRepo.combinedPlanners,
                plannerRepo.selectedPlannerPref.asFlow()
            ) { syncEnabled, _, _, plannerId ->
                if (syncEnabled && !plannerId.isBlank()) plannerId else null
            }
                .distinctUntilChanged()
                .collect { plannerId ->
                    plannerListenerJob?.cancel()
                    plannerListenerJob = null
                    // Null means sync is off or no planner is selected, so the registered listener
                    // is removed.
                    if(plannerId != null) plannerListenerJob = listenToPlanner(plannerId)
                    else stopPlannerListener()
                }
        }
    }

    override fun stop() {
        Log.d("TimetableRepository", "Stopping to listen to remote changes")
        listenerJob?.cancel()
        listenerJob = null
        plannerListenerJob?.cancel()
        plannerListenerJob = null
        // The jobs are cancelled before the registration is removed, so a pending listenToPlanner
        // can no longer store a new registration afterwards.
        stopPlannerListener()
    }

    /**
     * Only SyncSource.LOCAL reads the raw DAO list; null and every other value use the merged
     * view. toList gives the caller a snapshot list.
     */
    fun getTimetablesForScope(scope: SyncSource? = null): List<Timetable> = if(scope == SyncSource.LOCAL) timetables.value.toList() else timetablesWithPlanners.value.toList()

    /**
     * Timetables with no planner never match a planner id.
     */
    fun getTimetablesByPlanner(plannerId: String, scope: SyncSource? = null): List<Timetable> = getTimetablesForScope(scope).filter { it.planner?.id == plannerId }

    fun findTimetable(plannerId: String, timetableId: String, scope: SyncSource? = null) = getTimetablesForScope(scope).find { timetable -> timetable.id == timetableId && timetable.planner?.id == plannerId }

    fun getSelectedTimetables() : StateFlow<List<Timetable>?> = selectedTimetables

    fun getTimetableForPlanner(plannerId: String) = findTimetable(plannerId, getSelectedTimetableId())

    /**
     * Reads the same key that selectedTimetableIdPref wraps and returns "" when it is unset.
     */
    fun getSelectedTimetableId(): String = prefs.getString("selected_timetable_id", "") ?: ""

    fun getSelectedTimetableIdPref() = selectedTimetableIdPref

    /**
     * The return type differs by branch: the remote path gives the new document id or null, the
     * local path gives the DAO insert result.
     */
    suspend fun saveTimetable(timetable: Timetable) =
        if (syncState.value) insertRemoteTimetable(timetable) else saveLocalTimetable(timetable)

    /**
     * replace is passed on as batchCommit: true commits without waiting, false suspends until the
     * batch commit finishes.
     */
    suspend fun saveTimetables(timetables: List<Timetable>, replace: Boolean = true) =
        if (syncState.value) insertRemoteTimetables(timetables, replace)
        else saveAllLocalTimetables(timetables)

    fun getTimetableLiveData(plannerId: String, timetableId: String) =
        timetablesWithPlanners.map { timetables ->
            timetables.find { it.id == timetableId && it.planner?.id == plannerId }
        }.asLiveData()

    fun getTimetablesLiveData(plannerId: String) =
        timetablesWithPlanners.map { timetables ->
            timetables.filter { it.planner?.id == plannerId }
        }.asLiveData()

    fun setSelectedTimetableId(timetableId: String) {
        prefs.edit().putString("selected_timetable_id", timetableId).apply()
    }

    suspend fun updateTimetable(timetable: Timetable) =
        if (syncState.value) updateRemoteTimetable(timetable) else updateLocalTimetable(timetable)

    suspend fun deleteTimetable(timetable: Timetable) =
        if (syncState.value) deleteRemoteTimetable(timetable) else deleteLocalTimetable(timetable)

    private suspend fun deleteLocalTimetable(timetable: Timetable) = timetableDao.delete(timetable)

    private suspend fun deleteLocalTimetables(ids: List<String>) {
        timetableDao.deleteAll(ids)
    }

    /**
     * The delete task is not awaited, so true means only that the request was issued; false means
     * there is no planner or issuing it threw.
     */
    private fun deleteRemoteTimetable(timetable: Timetable): Boolean {
        val plannerId = timetable.planner?.id ?: return false

        return try {
            firestore.collection("syncedPlanners")
                .document(plannerId)
                .collection("timetables")
                .document(timetable.id)
                .delete()
            true
        } catch(e: Exception){
            Log.e("TimetableRepository", "Error deleting timetable to Firestore", e)
            false
        }
    }

    private suspend fun saveLocalTimetable(timetable: Timetable) = timetableDao.insert(timetable)

    private suspend fun saveAllLocalTimetables(timetables: List<Timetable>) =
        timetableDao.insertAll(timetables)

    /**
     * Builds one Firestore batch. A timetable that fails to be added is logged and left out of the
     * returned ids, and a failure of the whole operation returns an empty list.
     */
    private suspend fun insertRemoteTimetables(timetables: List<Timetable>, batchCommit: Boolean): List<String> {
        return try {
            val batch = firestore.batch()
            val timetableIds = mutableListOf<String>()

            for (timetable in timetables) {
                var id: String? = null
                try {
                    // A missing planner throws here, and the catch below excludes just this
                    // timetable.
                    val plannerId = timetable.planner?.id!!
                    val documentReference =
                        firestore.collection("syncedPlanners")
                            .document(plannerId)
                            .collection("timetables")
                            .document(timetable.id)

                    val firestoreTimetable = FirestoreTimetable(timetable)
                    batch.set(documentReference, firestoreTimetable.toMap())

                    id = timetable.id
                } catch (e: Exception) {
                    Log.e("TimetableRepository", "Error inserting timetable to Firestore: $timetable", e)
                }

                // The id is only set after batch.set succeeds, so it lists exactly the timetables
                // queued into the batch.
                id?.let { timetableIds.add(it) }
            }

            // When the commit is not awaited, the returned ids reflect queued writes, not
            // confirmed ones.
            if(batchCommit) batch.commit()
            else batch.commit().await()

            timetableIds
        } catch (e: Exception) {
            Log.e("TimetableRepository", "Error inserting timetable to Firestore", e)
            emptyList()
        }
    }

    /**
     * Writes under a freshly generated document id from CollectionDocumentId rather than
     * timetable.id; the set call is not awaited.
     */
    private fun insertRemoteTimetable(timetable: Timetable): String? {
        val plannerId = timetable.planner?.id ?: return null

        return try {
            val documentReference =
                firestore.collection("syncedPlanners").document(plannerId).collection("timetables")

            val documentId = CollectionDocumentId.getDocumentId()

            val firestoreTimetable = FirestoreTimetable(timetable)

            documentReference.document(documentId).set(firestoreTimetable.toMap())
            documentId
        } catch (e: Exception) {
            Log.e("TimetableRepository", "Error inserting timetable to Firestore", e)
            null
        }
    }

    /**
     * The planner id comes from the document path: reference.parent is the timetables collection
     * and its parent is the planner document. A document that cannot be parsed yields null and is
     * skipped by callers.
     */
    private fun parseTimetableDocument(document: DocumentSnapshot): TimetableWithPlannerId? {
        return document.reference.parent.parent?.id?.let{ plannerId ->
            try{
                val firestoreTimetable = FirestoreTimetable.fromDocument(document)!!
                val timetable = firestoreTimetable.toTimetable()
                TimetableWithPlannerId(timetable, plannerId)
            } catch(e: Exception){
                Log.e("TimetableRepository", "Error parsing timetable from document", e)
                null
            }
        }
    }

    /**
     * True when the DAO reports at least one row changed.
     */
    private suspend fun updateLocalTimetable(timetable: Timetable): Boolean = timetableDao.update(timetable) > 0

    /**
     * set replaces the whole document with the converted timetable rather than merging fields.
     */
    private fun updateRemoteTimetable(timetable: Timetable): Boolean {
        val plannerId = timetable.planner?.id ?: return false

        return try {
            firestore.collection("syncedPlanners")
                .document(plannerId)
                .collection("timetables")
                .document(timetable.id)
                .set(FirestoreTimetable(timetable).toMap())
            true
        } catch (e: Exception){
            Log.e("TimetableRepository", "Error updating timetable to Firestore", e)
            false
        }
    }

    /**
     * Returns early when already attached to this planner, otherwise detaches the previous
     * listener first. delay(100) gives a cancellation point, so a rapid planner switch cancels
     * this job before any listener is registered. At most 100 documents are listened to.
     */
    private fun listenToPlanner(plannerId: String): Job = externalScope.launch {
        if (plannerId == currentPlannerId) return@launch
        stopPlannerListener()
        if (plannerId.isBlank()) return@launch
        delay(100)

        Log.d("TimetableRepository", "Starting listener registration for plannerId: $plannerId")

        val registration = firestore.collection("syncedPlanners")
            .document(plannerId)
            .collection("timetables")
            .limit(100)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Log.e("TimetableRepository", "Error listening to timetable collection", error)
                    // Clearing currentPlannerId lets a later call for the same planner attach
                    // again instead of returning early.
                    currentPlannerId = null
                    return@addSnapshotListener
                }

                snapshot?.let {
                    // Each snapshot carries the full result set, so plannerIdFlow is replaced
                    // entirely; unparseable documents are dropped.
                    val syncables = snapshot.documents.mapNotNull { parseTimetableDocument(it) }
                    plannerIdFlow.value = syncables
                    externalScope.launch {
                        withContext(Dispatchers.Main) {
                            // Only documents reported as removed in this snapshot are deleted from
                            // Realm; this runs on the main thread.
                            deleteLocalTimetables(snapshot.documentChanges.extractRemovedIds())
                        }
                    }
                }
            }

        // The job may have been cancelled while registering; checking isActive under the same lock
        // as stopPlannerListener removes a registration that would otherwise never be tracked.
        synchronized(this@TimetableRepository) {
            if (!isActive) {
                registration.remove()
                return@launch
            }
            listenerRegistration = registration
            currentPlannerId = plannerId
        }
    }

    private fun stopPlannerListener() {
        // Uses the same monitor as listenToPlanner, so a removal and a new registration never
        // interleave.
        synchronized(this) {
            listenerRegistration?.remove()
            listenerRegistration = null
            currentPlannerId = null
        }
    }

    companion object

    /**
     * Holds a parsed timetable together with the planner id taken from its document path until
     * selectedTimetables joins it with a planner snapshot.
     */
    private data class TimetableWithPlannerId(
        val timetable: Timetable,
        val plannerId: String
    )
}
