/*
 * Keeps the app's planners either in a local Realm store or in the Firestore "syncedPlanners"
 * collection, and chooses between them on each call from the shared sync flag. Reads go through
 * three state flows: the Realm list, the latest remote snapshot, and a combined flow that picks
 * one of them by that flag. start() turns sync and user changes into one snapshot listener. Each
 * snapshot replaces the remote list and removes deleted ids from Realm. After a one-second quiet
 * period, the init block writes the latest snapshot into Realm.
 */
package app.repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import app.livedata.StateWrapper
import app.livedata.StringPreference
import app.firestore.CollectionDocumentId
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source
import zalbevik.android.gradehelper.data.firestore.model.FirestorePlanner
import zalbevik.android.gradehelper.realm.Planner
import app.planner.storage.plannerDao
import dao2.PlannerDao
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
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Serves as the LessonSyncController for planners. The listener runs only between start() and
 * stop(), and only while sync is on and a user id is present.
 */
class PlannerRepository(
    context: Context,
    private val plannerDao: PlannerDao,
    externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) : BaseRepository(context, externalScope), LessonSyncController {

    /**
     * Every remote read, write, update, delete and listener in this class targets this one
     * collection.
     */
    private val plannersCollection = firestore.collection("syncedPlanners")

    // Preference for selected planner
    val selectedPlannerPref = StringPreference(
        sharedPrefs = prefs,
        key = "pref_selected_planner_id",
        defValue = ""
    )

    // Local planners from Realm
    val localPlanners: StateFlow<List<Planner>> = plannerDao.observeAllPlanners()
        .asFlow()
        .stateIn(
            scope = externalScope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList()
        )

    // Remote planners from Firestore snapshot
    private val plannerSnapshots = MutableStateFlow<StateWrapper<List<Planner>?>>(StateWrapper(null))
    /**
     * Exposes only the payload of the latest snapshot. It stays null until the first listener
     * result arrives. The upstream is kept for 5000 ms after the last subscriber leaves.
     */
    val plannerSnapshotsState: StateFlow<List<Planner>?> = plannerSnapshots
        .map { it.data }
        .stateIn(
            scope = externalScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = plannerSnapshots.value.data
        )

    // Combined planners based on sync preference
    val combinedPlanners: StateFlow<StateWrapper<List<Planner>>> = combine(
        syncState,
        localPlanners,
        plannerSnapshots
    ) { isSyncEnabled, planners, remotePlanners ->
        val data = when {
            // With sync off, the Realm list is used as is. With sync on, a snapshot whose data is
            // still null gives an empty list, so the list is empty until the listener delivers.
            !isSyncEnabled -> planners
            else -> remotePlanners.data ?: emptyList()
        }
        StateWrapper(data)
    }
        .flowOn(Dispatchers.Default)
        .stateIn(
            scope = externalScope,
            // From the start: an editor opened straight from a widget reads the selected planner before any
            // screen observes the list.
            started = SharingStarted.Eagerly,
            initialValue = StateWrapper(emptyList())
        )

    // Getters & setters for selected/synced planner IDs
    fun getSelectedPlannerId(): String {
        // This reads the same key as selectedPlannerPref. An empty result means nothing is
        // selected, and getPlannerOrDefault then falls back to the first planner.
        return prefs.getString("pref_selected_planner_id", "") ?: ""
    }

    /**
     * apply() writes asynchronously, so a read right after this sees the new value in memory
     * before it reaches disk.
     */
    fun setSelectedPlannerId(plannerId: String) {
        prefs.edit().putString("pref_selected_planner_id", plannerId).apply()
    }

    /**
     * This key is separate from the selected-planner key, so the local and synced selections are
     * stored independently.
     */
    fun getSyncedPlannerId(): String {
        return prefs.getString("pref_selected_synced_planner_id", "") ?: ""
    }

    fun setSyncedPlannerId(plannerId: String) {
        prefs.edit().putString("pref_selected_synced_planner_id", plannerId).apply()
    }

    // Helper: fetches planner by ID from the specified source
    suspend fun findPlannerById(plannerId: String, source: SyncSource? = null): Planner? {
        // A null source reads the combined list. The result is null when no planner has this id.
        val planners = loadPlanners(source)
        return planners.find { it.id == plannerId }
    }

    suspend fun getPlannerOrDefault(plannerId: String, source: SyncSource? = null): Planner? {
        val planners = loadPlanners(source)
        // For example, id "x" with planners [a, b] returns a, and an empty list returns null.
        return planners.find { it.id == plannerId } ?: planners.firstOrNull()
    }

    // Convenience getter
    suspend fun getSelectedPlanner(): Planner? {
        return getPlannerOrDefault(getSelectedPlannerId())
    }

    // Save planner, respecting current sync setting
    suspend fun savePlanner(planner: Planner): Any? {
        // The sync flag is read once, at call time. A toggle during the save does not redirect it.
        return if (syncState.value) {
            saveRemotePlanner(planner)
        } else {
            saveLocalPlanner(planner)
        }
    }

    // Save multiple planners, respecting sync
    suspend fun savePlanners(planners: List<Planner>, remoteUpdate: Boolean = true): Any? {
        // remoteUpdate only matters on the remote path. Local saves ignore it.
        return if (syncState.value) {
            saveAllRemotePlanners(planners, remoteUpdate)
        } else {
            saveAllLocalPlanners(planners)
        }
    }

    // Local save functions
    private suspend fun saveLocalPlanner(planner: Planner) =
        plannerDao.insertPlanner(planner)

    private suspend fun saveAllLocalPlanners(planners: List<Planner>) =
        plannerDao.insertPlanners(planners)

    // Remote save functions
    private fun saveRemotePlanner(planner: Planner): String? {
        return try {
            // The !! throws when no user is signed in. The catch below turns that into a null id.
            val accountId = Firebase.auth.uid!!
            val map = mapOf(
                accountId to mapOf(
                    "role" to "owner"
                )
            )
            // The role map gives the current account the "owner" role on the new document.
            val firestorePlanner = FirestorePlanner(planner, map)
            // The document id is a fresh id from CollectionDocumentId, not taken from the planner.
            val id = CollectionDocumentId.getDocumentId()
            // The task returned by set() is not awaited, so the id comes back before the write
            // finishes, and write failures never reach this catch.
            plannersCollection.document(id).set(firestorePlanner.data)
            id
        } catch (e: Exception) {
            Log.e("PlannerRepository", "Error inserting planner to Firestore", e)
            null
        }
    }

    private suspend fun saveAllRemotePlanners(planners: List<Planner>, remoteUpdate: Boolean): List<String> {
        val accountId: String
        // Only a missing uid is caught here. Exceptions from the batches below are handled per
        // batch.
        try { accountId = Firebase.auth.uid!! }
        catch (e: NullPointerException) {
            Log.e("PlannerRepository", "Error inserting planners to Firestore", e)
            return emptyList()
        }

        val map = mapOf(
            accountId to mapOf(
                "role" to "owner"
            )
        )

        // Unlike saveRemotePlanner, each document is addressed by the id that FirestorePlanner
        // carries.
        val firestorePlanners = planners
            .map { planner -> FirestorePlanner(planner, map) }
            .map { planner -> plannersCollection.document(planner.id) to planner.data }

        val ids = mutableListOf<String>()

        // Writes are committed in batches of 400; a batch is awaited only when remoteUpdate is false
        for (list in firestorePlanners.chunked(400)) {
            // For example, 950 planners become batches of 400, 400 and 150, each committed
            // separately.
            val batch = firestore.batch()
            list.forEach { (reference, data) ->
                batch.set(reference, data)
            }
            val commit = batch.commit()
            // When remoteUpdate is true, each commit is left running and any failure goes
            // unlogged.
            if (!remoteUpdate) {
                try {
                    commit.await()
                }
                catch (e: Exception) {
                    Log.e("PlannerRepository", "Error inserting planners to Firestore", e)
                }
            }

            // Ids are collected whether or not the commit succeeded, so the list reflects the
            // documents that were attempted.
            ids.addAll(list.map { (doc, _) -> doc.id })
        }

        return ids
    }

    // Observe planners as LiveData
    fun getPlannersLiveData(): LiveData<List<Planner>?> =
        combinedPlanners.map { it.data }.asLiveData()

    /**
     * The LiveData emits null until a planner with this id shows up in the combined list.
     */
    fun getPlannerLiveData(plannerId: String): LiveData<Planner?> {
        return combinedPlanners.map { planners ->
            planners.data.firstOrNull { it.id == plannerId }
        }.asLiveData()
    }

    /**
     * This uses the same fallback as getPlannerOrDefault, but it updates as the combined list
     * changes.
     */
    fun getPlannerOrFirstLiveData(plannerId: String): LiveData<Planner?> {
        return combinedPlanners.map { planners ->
            planners.data.firstOrNull { it.id == plannerId }
                ?: planners.data.firstOrNull()
        }.asLiveData()
    }

    // Load planners from specified source; without a source the combined planners are used
    suspend fun loadPlanners(source: SyncSource?): List<Planner> {
        return when (source) {
            SyncSource.LOCAL -> localPlanners.value.toList()
            // Source.CACHE reads only Firestore's local cache and makes no server round trip. The
            // whole collection is read, with no role filter, and unparsable documents are dropped.
            SyncSource.REMOTE -> plannersCollection.get(Source.CACHE)
                .await()
                .documents
                .mapNotNull { document -> parsePlanner(document) }
            else -> combinedPlanners.value.data.toList()
        }
    }

    /**
     * Parse exceptions and null conversions both give null, so callers that use mapNotNull just
     * skip bad documents.
     */
    private fun parsePlanner(document: DocumentSnapshot): Planner? {
        return try {
            FirestorePlanner.fromDocument(document)
                ?.toPlanner()
        } catch (exception: Exception) {
            Log.e("PlannerRepository", "Error parsing planner from document", exception)
            null
        }
    }

    // Update planner
    private suspend fun updateLocalPlanner(planner: Planner): Boolean {
        // A positive count from the DAO counts as success. Zero rows means nothing matched.
        return plannerDao.updatePlanner(planner) > 0
    }

    private fun updateRemotePlanner(planner: Planner): Boolean {
        return try {
            plannersCollection.document(planner.id)
                .update(FirestorePlanner(planner).data)
            true
        } catch (e: Exception) {
            Log.e("PlannerRepository", "Error updating planner in Firestore", e)
            false
        }
    }

    suspend fun updatePlanner(planner: Planner): Boolean {
        return when {
            syncState.value -> updateRemotePlanner(planner)
            else -> updateLocalPlanner(planner)
        }
    }

    // Delete planner
    suspend fun deletePlanner(planner: Planner): Any? {
        // The return type is Any? because the local branch returns the DAO result and the remote
        // branch returns a Boolean.
        return when {
            syncState.value -> deleteRemotePlanner(planner)
            else -> deleteLocalPlanner(planner)
        }
    }

    private suspend fun deleteLocalPlanner(planner: Planner) =
        plannerDao.deletePlanner(planner)

    private fun deleteRemotePlanner(planner: Planner): Boolean {
        return try {
            plannersCollection.document(planner.id)
                .delete()
            true
        } catch (exception: Exception) {
            Log.e("PlannerRepository", "Error deleting planner from Firestore", exception)
            false
        }
    }

    // Synchronizing local planners
    private suspend fun syncPlanners(deletedIds: List<String>) {
        // This removes from Realm the ids that a remote snapshot reported as removed, so local
        // copies follow remote deletes.
        plannerDao.deletePlanners(deletedIds)
    }

    // Synchronization with remote changes
    private var listenerJob: Job? = null
    /**
     * Holds the id the current registration was built for. Clearing it lets the next
     * listenForPlanner call with the same id register again.
     */
    private var listenedPlanner: String? = null
    private var registration: ListenerRegistration? = null

    private fun stopListening() {
        registration?.remove()
        registration = null
        listenedPlanner = null
    }

    private fun listenForPlanner(plannerId: String) {
        // Do not create listener again
        if (plannerId == listenedPlanner) return
        // The old registration is removed before the new one is made, so at most one listener
        // feeds plannerSnapshots.
        stopListening()
        // The id passed in from start() is the current user id. The query matches documents whose
        // roles entry for that id holds one of BaseRepository.roles, and returns at most 100 of
        // them.
        val query = plannersCollection
            .whereIn(FieldPath.of("roles", plannerId, "role"), BaseRepository.roles)
            .limit(100)

        Log.d("PlannerRepository", "Starting listener registration.")
        registration = query.addSnapshotListener { value, error ->
            if (error != null) {
                Log.e("PlannerRepository", "Error listening to planners collection", error)
                // Clearing the id here means the next emission with the same id builds a new
                // registration instead of returning early.
                listenedPlanner = null
                return@addSnapshotListener
            }

            value?.let { value ->
                // Update planner snapshots
                plannerSnapshots.value = StateWrapper(
                    value.documents.mapNotNull { document -> parsePlanner(document) }
                )

                // The callback cannot suspend, so the Realm deletions run in a coroutine on
                // externalScope.
                externalScope.launch {
                    applyChanges(value)
                }
            }
        }

        listenedPlanner = plannerId
    }

    /**
     * The removed ids come from this snapshot's documentChanges only, not from a diff against
     * Realm.
     */
    private suspend fun applyChanges(value: QuerySnapshot) = withContext(Dispatchers.Main) {
        val deletedIds = value.documentChanges
            .extractRemovedIds()

        syncPlanners(deletedIds)
    }

    override fun start() {
        // A second start() while the job is active does nothing.
        if (listenerJob?.isActive == true) return
        Log.d("PlannerRepository", "Starting to listen to remote changes")
        listenerJob = externalScope.launch {
            // This emits the user id only while sync is on. For example, sync on with user "u1"
            // starts listening, and turning sync off emits null, which stops it.
            // distinctUntilChanged prevents re-registering on repeated values.
            combine(syncState, currentUserId) { isSyncEnabled, userId ->
                if (isSyncEnabled) userId else null
            }.distinctUntilChanged()
                .collect { plannerId ->
                    if (plannerId != null) {
                        listenForPlanner(plannerId)
                    }
                    else {
                        stopListening()
                    }
                }
        }
    }

    override fun stop() {
        Log.d("PlannerRepository", "Stopping to listen to remote changes")

        // The job is cancelled first, so a late emission cannot register a new listener after
        // stopListening runs.
        listenerJob?.cancel()
        listenerJob = null

        stopListening()
    }

    init {
        // Write remote snapshots to Realm and close Realm afterwards
        externalScope.launch {
            withContext(dispatcher) {
                // A snapshot is written only after one second without a newer one, so a burst of
                // snapshots produces a single Realm write. The initial null payload is skipped.
                plannerSnapshots.debounce(1000)
                    .collect { snapshot ->
                        val planners = snapshot.data ?: return@collect

                        // A fresh default Realm instance is opened for each write and closed after
                        // the insert.
                        val realm = Realm.getDefaultInstance()
                        realm.plannerDao().insertPlanners(planners)
                        realm.close()
                    }
            }
        }
    }

    companion object
}
