/*
 * Keeps holidays either in a local DAO or in Firestore under syncedPlanners/{plannerId}/holidays,
 * and the base class's syncState decides which one each call uses. Local holidays come from
 * holidayDao.observeAll as an eager StateFlow. Remote holidays arrive through a snapshot listener,
 * get joined with planner snapshots, and are copied into Realm after a debounce. holidaysState
 * exposes whichever list syncState selects. start() follows the sync flag and the selected planner
 * to swap listeners, stop() tears them down, and every write ends by calling scheduleOneTimeSync.
 */
package app.repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import app.firestore.CollectionDocumentId
import app.livedata.StateWrapper
import app.planner.storage.holidayDao
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import dao2.HolidayDao
import zalbevik.android.gradehelper.data.firestore.model.FirestoreHoliday
import zalbevik.android.gradehelper.realm.Holiday
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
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

class HolidayRepository(
    context: Context,
    private val plannerRepo: PlannerRepository,
    private val holidayDao: HolidayDao,
    externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : BaseRepository(context, externalScope), LessonSyncController {

    /**
     * Pairs a parsed holiday with the planner id taken from its document path, so the planner
     * object can be attached later once planner snapshots are known.
     */
    private data class HolidayWithPlannerId(val holiday: Holiday, val plannerId: String)

    /**
     * Active while start() is collecting; start() returns early in that case, so repeated calls do
     * not stack collectors.
     */
    private var syncJob: Job? = null
    private var listenerRegistration: ListenerRegistration? = null
    /**
     * Job from startListening for the selected planner; it is cancelled before each new planner id
     * and in stop().
     */
    private var listenJob: Job? = null

    /**
     * Eager sharing keeps .value current without collectors, so getHolidays(LOCAL) can read it
     * synchronously; it holds an empty list until the DAO first emits.
     */
    private val localHolidays = holidayDao.observeAll()
        .asFlow()
        .stateIn(externalScope, SharingStarted.Eagerly, emptyList())

    /**
     * startListening skips a planner equal to this id; it is cleared on stop and on listener error
     * so the next request registers again.
     */
    private var currentPlannerId: String? = null

    /**
     * A null inside the wrapper means no snapshot has arrived yet, which is distinct from an empty
     * collection.
     */
    private val remoteHolidays = MutableStateFlow(StateWrapper<List<HolidayWithPlannerId>?>(null))

    /**
     * The result is null while planners are null; otherwise holidays whose planner id is not among
     * the planners are dropped. Example: remote holidays for planners A and B with only A known
     * yield just A's holidays.
     */
    private val remoteHolidaysFlow = combine(remoteHolidays, plannerRepo.plannerSnapshotsState) { state, planners ->
        planners?.let {
            val plannersMap = it.associateBy { it.id }
            state.data?.mapNotNull { holidayWithPlannerId ->
                val planner = plannersMap[holidayWithPlannerId.plannerId]
                if (planner != null) {
                    // apply sets planner on the holiday instance held in remoteHolidays and
                    // returns that same instance.
                    holidayWithPlannerId.holiday.apply {
                        this.planner = planner
                    }
                } else null
            }
        }
    }.stateIn(externalScope, SharingStarted.Eagerly, null)

    /**
     * With sync on, remote holidays are used and a null (no snapshot or no planners yet) becomes
     * an empty list; with sync off, the DAO list is used.
     */
    private val holidaysState: StateFlow<StateWrapper<List<Holiday>>> = combine(
        syncState, localHolidays, remoteHolidaysFlow
    ) { syncEnabled, localHolidays, remoteHolidays ->
        val data = if (syncEnabled) remoteHolidays ?: emptyList() else localHolidays
        StateWrapper(data)
    }.stateIn(externalScope, SharingStarted.Eagerly, StateWrapper(emptyList()))

    init {
        // Mirror the remote holidays into the local Realm database
        externalScope.launch {
            // debounce(1000) writes only after remote data has been quiet for a second, so a burst
            // of snapshots causes one Realm write; null values are skipped and a Realm instance is
            // opened and closed per write.
            withContext(dispatcher) {
                remoteHolidaysFlow
                    .debounce(1000)
                    .collect { holidays ->
                        holidays?.let {
                            val realm = Realm.getDefaultInstance()
                            realm.holidayDao().insertAll(it)
                            realm.close()
                        }
                    }
            }
        }
    }

    /** Inserts the holiday: true when it got an id. */
    suspend fun saveHoliday(holiday: Holiday): Boolean = getHolidayDocumentId(holiday) != null

    /**
     * With sync on, the Firestore document is deleted; with sync off, saveHolidayLocal deletes the
     * row through holidayDao.delete.
     */
    suspend fun deleteHoliday(holiday: Holiday): Boolean {
        val result = if (syncState.value) {
            deleteHolidayFromFirestore(holiday)
        } else {
            saveHolidayLocal(holiday)
        }
        // Scheduled after either branch, whatever its result.
        scheduleOneTimeSync()
        return result
    }

    /**
     * Holidays without a planner never match any plannerId.
     */
    fun getPlannerHolidaysFlow(plannerId: String): Flow<List<Holiday>> {
        return holidaysState.map { state ->
            state.data.filter { it.planner?.id == plannerId }
        }
    }

    /**
     * LOCAL reads the DAO list even when sync is on; any other value, including null, reads the
     * list chosen by syncState. toList returns a separate list, so later emissions do not change
     * what the caller holds.
     */
    fun getHolidays(syncSource: SyncSource? = null): List<Holiday> {
        return if (syncSource == SyncSource.LOCAL) {
            localHolidays.value.toList()
        } else {
            holidaysState.value.data.toList()
        }
    }

    fun findHoliday(plannerId: String, lessonId: String, syncSource: SyncSource? = null): Holiday? =
        getHolidays(syncSource).firstOrNull {
            // lessonId is compared against the holiday's own id.
            it.planner?.id == plannerId && it.id == lessonId
        }

    fun getHolidaysForPlanner(plannerId: String, syncSource: SyncSource? = null) =
        getHolidays(syncSource).filter { it.planner?.id == plannerId }

    /**
     * With sync on, returns the new Firestore document id; with sync off, returns whatever
     * holidayDao.insert yields; saveHoliday treats any non-null value as success.
     */
    suspend fun getHolidayDocumentId(holiday: Holiday): String? {
        val result = if (syncState.value) {
            insertHolidayToFirestore(holiday)
        } else {
            updateHolidayLocal(holiday)
        }
        scheduleOneTimeSync()
        return result
    }

    /**
     * With sync off, the ids returned are the result of holidayDao.insertAll.
     */
    suspend fun saveHolidaysAll(holidays: List<Holiday>, syncFirstBatchOnly: Boolean = true): List<String> {
        val result = if (syncState.value) {
            syncHolidaysToFirestore(holidays, syncFirstBatchOnly)
        } else {
            updateHolidaysLocal(holidays)
        }
        scheduleOneTimeSync()
        return result
    }

    fun getPlannerHolidaysLiveData(plannerId: String) = getPlannerHolidaysFlow(plannerId).asLiveData()

    /**
     * With sync on, writes all fields over the document; with sync off, the result is true only
     * when update affected at least one row.
     */
    suspend fun saveHolidayWithFirestoreSync(holiday: Holiday): Boolean {
        return if (syncState.value) {
            updateHolidayInFirestore(holiday)
        } else {
            holidayExistsLocally(holiday)
        }.also { scheduleOneTimeSync() }
    }

    override fun stop() {
        Log.d("HolidayRepository", "Stopping to listen to remote changes")
        // The collector is cancelled first, so it cannot register a new listener after the one
        // below is removed.
        syncJob?.cancel()
        syncJob = null
        listenJob?.cancel()
        listenJob = null
        stopListeningToFirestore()
    }

    override fun start() {
        if (syncJob?.isActive == true) return
        Log.d("HolidayRepository", "Starting to listen to remote changes")

        syncJob = externalScope.launch {
            // Only syncEnabled and selectedPlannerId decide the output; userId and planners just
            // trigger a new evaluation. Example: sync on with "p1" selected emits "p1"; turning
            // sync off emits null, which cancels listenJob and removes the listener.
            combine(
                syncState,
                currentUserId,
                plannerRepo.combinedPlanners,
                plannerRepo.selectedPlannerPref.asFlow()
            ) { syncEnabled, userId, planners, selectedPlannerId ->
                if (syncEnabled && !selectedPlannerId.isNullOrBlank()) {
                    selectedPlannerId
                } else {
                    null
                }
            }
                .distinctUntilChanged()
                .collect { plannerId ->
                    listenJob?.cancel()
                    if (plannerId != null) {
                        listenJob = startListening(plannerId)
                    } else {
                        listenJob = null
                        stopListeningToFirestore()
                    }
                }
        }
    }

    private fun startListening(plannerId: String) = externalScope.launch {
        if (plannerId == currentPlannerId) return@launch

        // Clean up any existing listeners
        stopListeningToFirestore()

        // Exit if no valid planner ID
        if (plannerId.isNullOrBlank()) return@launch

        // delay is a cancellation point, so switching quickly to another planner cancels this job
        // before it registers a listener.
        delay(100)

        Log.d("HolidayRepository", "Starting listener registration for plannerId: $plannerId")

        // Create and register new listener
        listenerRegistration = firestore
            .collection("syncedPlanners")
            .document(plannerId)
            .collection("holidays")
            .limit(1000L)
            .addSnapshotListener(::handleSnapshot)

        // Update current planner ID
        currentPlannerId = plannerId
    }

    private fun stopListeningToFirestore() {
        listenerRegistration?.remove()
        listenerRegistration = null
        currentPlannerId = null
    }

    private fun handleSnapshot(snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
        if (error != null) {
            Log.e("HolidayRepository", "Error listening to holiday collection", error)
            // Clearing the id lets the next startListening for the same planner register again;
            // remoteHolidays keeps its previous value.
            currentPlannerId = null
            return
        }

        snapshot?.let { querySnapshot ->
            val remoteHolidayList = querySnapshot.documents.mapNotNull(::parseHolidayDocument)
            // Each snapshot replaces the whole remote list with every document that parses.
            remoteHolidays.value = StateWrapper(remoteHolidayList)
            externalScope.launch {
                withContext(Dispatchers.Main) {
                    // The result of extractRemovedIds over the snapshot's document changes goes to
                    // holidayDao.deleteAll on the main dispatcher.
                    val holidays = querySnapshot.documentChanges.extractRemovedIds()
                    saveHolidaysLocal(holidays)
                }
            }
        }
    }

    private fun parseHolidayDocument(documentSnapshot: DocumentSnapshot): HolidayWithPlannerId? {
        // The planner id is the document two levels up: holiday document, then holidays
        // collection, then planner document.
        val plannerRef = documentSnapshot.reference.parent.parent
        val plannerId = plannerRef?.id
        return plannerId?.let {
            try {
                // A null from fromSnapshot throws here and is caught below, so a bad document is
                // logged and skipped instead of failing the whole snapshot.
                val holidayDocument = FirestoreHoliday.fromSnapshot(documentSnapshot)!!
                HolidayWithPlannerId(holidayDocument.toHoliday(), it)
            } catch (e: Exception) {
                Log.e("HolidayRepository", "Error parsing holiday from document", e)
                null
            }
        }
    }

    private suspend fun saveHolidayLocal(holiday: Holiday) = holidayDao.delete(holiday)

    private suspend fun updateHolidayLocal(holiday: Holiday) = holidayDao.insert(holiday)

    private suspend fun saveHolidaysLocal(ids: List<String>) = holidayDao.deleteAll(ids)

    private suspend fun updateHolidaysLocal(holidays: List<Holiday>) = holidayDao.insertAll(holidays)

    private fun deleteHolidayFromFirestore(holiday: Holiday): Boolean {
        val plannerId = holiday.planner?.id
        if (plannerId == null) {
            return false
        }

        try {
            // delete() is not awaited; true means the request was issued, and the catch only sees
            // exceptions thrown while building it.
            firestore.collection("syncedPlanners")
                .document(plannerId)
                .collection("holidays")
                .document(holiday.id)
                .delete()
            return true
        } catch (e: Exception) {
            Log.e("HolidayRepository", "Error deleting holiday from Firestore", e)
            return false
        }
    }

    private suspend fun syncHolidaysToFirestore(holidays: List<Holiday>, syncFirstBatchOnly: Boolean): List<String> {
        // Holidays without a planner id are left out of both the writes and the returned ids.
        val refs = holidays.mapNotNull { holiday ->
            val firestoreHoliday = FirestoreHoliday(holiday)
            val plannerId = firestoreHoliday.planner?.id
            if (plannerId != null) {
                val collectionRef = firestore.collection("syncedPlanners")
                    .document(plannerId)
                    .collection("holidays")
                collectionRef.document(firestoreHoliday.id) to firestoreHoliday.fields
            } else null
        }

        val documentIdList = mutableListOf<String>()
        // Each batch holds at most 400 writes. Example: 900 holidays give batches of 400, 400 and
        // 100, and all 900 ids are returned whatever each commit's outcome.
        refs.chunked(400).forEach { batchRefs ->
            val commitTask = firestore.batch().apply {
                batchRefs.forEach { set(it.first, it.second) }
            }.commit()
            // The commit is only awaited when syncFirstBatchOnly is false
            if (!syncFirstBatchOnly) {
                try {
                    commitTask.await()
                } catch (e: Exception) {
                    Log.e("HolidayRepository", "Error inserting holidays to Firestore", e)
                }
            }
            documentIdList.addAll(batchRefs.map { it.first.id })
        }
        return documentIdList
    }

    private fun insertHolidayToFirestore(holiday: Holiday): String? {
        val plannerId = holiday.planner?.id

        if (plannerId != null) {
            try {
                val firestoreHoliday = FirestoreHoliday(holiday)
                val collectionRef = firestore.collection("syncedPlanners")
                    .document(plannerId)
                    .collection("holidays")
                // The id is generated on the client, so it can be returned right away without
                // waiting for set to finish.
                val documentRef = collectionRef.document(CollectionDocumentId.getDocumentId())
                documentRef.set(firestoreHoliday.fields)
                return documentRef.id
            } catch (e: Exception) {
                Log.e("HolidayRepository", "Error inserting holiday to Firestore", e)
            }
        }

        return null
    }

    private fun updateHolidayInFirestore(holiday: Holiday): Boolean {
        val plannerId = holiday.planner?.id
        if (plannerId == null) {
            return false
        }

        try {
            firestore.collection("syncedPlanners")
                .document(plannerId)
                .collection("holidays")
                .document(holiday.id)
                .set(FirestoreHoliday(holiday).fields)
            return true
        } catch (e: Exception) {
            Log.e("HolidayRepository", "Error updating holiday in Firestore", e)
            return false
        }
    }

    /**
     * True when update reports that more than zero rows changed.
     */
    private suspend fun holidayExistsLocally(holiday: Holiday) = holidayDao.update(holiday) > 0
}
