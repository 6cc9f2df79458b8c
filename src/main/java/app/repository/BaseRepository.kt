/*
 * Shared base for repositories that keep lists in Realm and, while sync is on, in Firestore under
 * syncedPlanners. syncState combines the sync preference, the settings store's signed-in flow and
 * the Firebase uid, which is fed by an auth-state listener. That state drives localOrRemote, which
 * chooses the list a subclass exposes, and PlannerCollectionListener, which attaches or detaches a
 * snapshot listener for the selected planner. Remote lists are mirrored into Realm on a
 * per-instance single-thread dispatcher. isSyncActive checks the same condition from current
 * values, and scheduleOneTimeSync enqueues a one-off WorkManager job.
 */
package app.repository

import android.content.Context
import android.util.Log
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import io.realm.Realm
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.lifecycle.asFlow
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.firestore
import zalbevik.android.gradehelper.notifications.NotificationOneTimeSchedulerWorker
import zalbevik.android.gradehelper.utilities.MyApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import app.livedata.BooleanPreference
import settings.AppSettings
import java.util.concurrent.Executors

abstract class BaseRepository(
    private val context: Context,
    protected val externalScope: CoroutineScope,
) {

    enum class SyncSource { LOCAL, REMOTE }

    /**
     * One thread per repository instance, so that instance's Realm mirror writes run one at a
     * time.
     */
    protected val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    protected val prefs = AppSettings.getPreferences(context)
    protected val firestore = Firebase.firestore
    /**
     * The application object must be a MyApplication, or construction throws ClassCastException.
     */
    private val settingsStore = (context.applicationContext as MyApplication).settingsStore
    /**
     * Written only by the auth listener; null until its first callback and after sign-out.
     */
    protected val currentUserId = MutableStateFlow<String?>(null)
    /**
     * Collected eagerly from construction; it reads false until the preference flow first emits.
     */
    private val syncEnabledFlow = BooleanPreference(
        prefs,
        "pref_sync_enabled",
        false
    ).asFlow().stateIn(externalScope, SharingStarted.Eagerly, false)
    /**
     * True only when the sync preference is on, settingsStore reports signed in and Firebase has a
     * uid. Shared eagerly, so writes that read .value see the current state without a subscriber.
     */
    val syncState =
        combine(
            syncEnabledFlow,
            settingsStore.signedInFlow,
            currentUserId
        ) { enabled, signedIn, userId ->
            enabled && signedIn && userId != null
        }.stateIn(externalScope, SharingStarted.Eagerly, false)

    companion object {
        val roles = listOf(
            "owner",
            "writer",
            "reader",
        )
    }

    init {
        Firebase.auth
            .addAuthStateListener { onAuthChanged(it) }
    }

    /**
     * Keeps only REMOVED changes. An initial snapshot reports its documents as ADDED, so it yields
     * an empty list.
     */
    protected fun List<DocumentChange>.extractRemovedIds(): List<String> {
        return mapNotNull { change ->
            if (change.type == DocumentChange.Type.REMOVED)
                change.document.id
            else null
        }
    }


    private fun onAuthChanged(auth: FirebaseAuth) {
        currentUserId.value = auth.currentUser?.uid
    }

    /**
     * Reads the preference, the store and FirebaseAuth at call time, so it does not depend on the
     * eager flows having emitted yet.
     */
    suspend fun isSyncActive(): Boolean {
        val syncEnabled = prefs.getBoolean("pref_sync_enabled", false)
        val signedIn = settingsStore.isSignedIn()
        val uid = Firebase.auth.currentUser?.uid
        return syncEnabled && signedIn && uid != null
    }

    /**
     * The local list, or while sync is on the remote one (empty until its first snapshot); the
     * remote list is mirrored into Realm by [mirror] once its snapshots settle for a second.
     */
    protected fun <T> localOrRemote(
        local: StateFlow<List<T>>,
        remote: StateFlow<List<T>?>,
        mirror: suspend (Realm, List<T>) -> Unit,
    ): StateFlow<List<T>> {
        // Each call starts a collector that lives as long as externalScope, so call this once per
        // list.
        externalScope.launch {
            withContext(dispatcher) {
                // Only the last list of a burst is mirrored. For snapshots at 0, 400 and 900 ms,
                // only the 900 ms list is written, at about 1900 ms.
                remote.debounce(1000L).collect { list ->
                    if (list == null) return@collect
                    // Null means no snapshot has arrived yet. Otherwise a Realm instance is opened
                    // for this batch and closed by use.
                    Realm.getDefaultInstance().use { realm -> mirror(realm, list) }
                }
            }
        }
        // A null remote list shows as empty while sync is on. emptyList is also the value before
        // combine first emits.
        return combine(syncState, local, remote) { syncEnabled, localList, remoteList ->
            if (syncEnabled) remoteList ?: emptyList() else localList
        }.stateIn(externalScope, SharingStarted.Eagerly, emptyList())
    }

    /**
     * Listens to syncedPlanners/{selected planner}/[collection] while sync is on and a user is
     * signed in: each snapshot goes to [onSnapshot] with its planner id, and documents removed
     * remotely are deleted locally by [deleteLocal] (the Realm mirror only inserts).
     */
    protected inner class PlannerCollectionListener(
        private val plannerRepo: PlannerRepository,
        private val collection: String,
        private val onSnapshot: (QuerySnapshot, String) -> Unit,
        private val deleteLocal: suspend (List<String>) -> Unit,
    ) : LessonSyncController {
        private var syncJob: Job? = null
        private var plannerId: String? = null
        private var listenerRegistration: ListenerRegistration? = null

        /**
         * Points to syncedPlanners/{pId}/{collection}.
         */
        fun collection(pId: String) = firestore.collection("syncedPlanners").document(pId).collection(collection)

        override fun start() {
            // Prevents a second collector; after stop, syncJob is null and start launches again.
            if (syncJob?.isActive == true) return
            syncJob = externalScope.launch {
                // Yields the planner id only when sync is on, a uid exists and the selected id is
                // not blank, and null otherwise. distinctUntilChanged stops repeats of the same id
                // from re-attaching.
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

        /**
         * Cancels the collector before removing the listener, so no emission can re-attach one
         * afterwards.
         */
        override fun stop() {
            syncJob?.cancel()
            syncJob = null
            removeListener()
        }

        private fun listenToPlanner(pId: String) {
            // Second guard against re-registering the planner already being listened to.
            if (pId == plannerId) return
            removeListener()
            plannerId = pId
            // Each listener receives at most 1000 documents of the collection.
            listenerRegistration = collection(pId)
                .limit(1000L)
                .addSnapshotListener { snapshot, e ->
                    if (e != null) {
                        Log.e("BaseRepository", "Error listening to the $collection collection", e)
                        // Clearing plannerId lets a later listenToPlanner call for this same
                        // planner pass the guard above.
                        plannerId = null
                        return@addSnapshotListener
                    }
                    if (snapshot == null) return@addSnapshotListener
                    // pId is captured at registration, so each snapshot is reported with the
                    // planner it came from.
                    onSnapshot(snapshot, pId)
                    val removedIds = snapshot.documentChanges.extractRemovedIds()
                    // Launched in externalScope because deleteLocal suspends and the snapshot
                    // callback cannot.
                    if (removedIds.isNotEmpty()) externalScope.launch { deleteLocal(removedIds) }
                }
        }

        private fun removeListener() {
            listenerRegistration?.remove()
            listenerRegistration = null
            // Reset so the next listenToPlanner call, even for the same id, registers again.
            plannerId = null
        }
    }

    protected fun scheduleOneTimeSync() {
        val request = OneTimeWorkRequestBuilder<NotificationOneTimeSchedulerWorker>().build()
        // Each call enqueues a new one-off request; earlier ones are not replaced.
        WorkManager.getInstance(context).enqueue(request)
    }
}
