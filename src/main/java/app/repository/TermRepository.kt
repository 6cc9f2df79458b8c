/*
 * Keeps one list of terms, taken either from the local Realm store or from Firestore
 * subcollections under a synced planner, depending on syncState. Local terms come from
 * termDao.getAll(). Remote terms arrive through a snapshot listener that fills plannerIdState,
 * which is joined with the planner snapshots so that each term gets its Planner attached. The
 * combined terms StateFlow backs every read method, and each non-null remote list is also written
 * over the local Realm copy. Writes go to Firestore when syncState is true and to termDao
 * otherwise; start() must run before any remote data appears, and stop() tears the listener down.
 */
package app.repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import app.planner.storage.termDao
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import zalbevik.android.gradehelper.data.firestore.model.FirestoreTerm
import zalbevik.android.gradehelper.realm.Term
import dao2.TermDao
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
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

class TermRepository(
    context: Context,
    private val plannerRepo: PlannerRepository,
    private val termDao: TermDao,
    externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : BaseRepository(context, externalScope), LessonSyncController {

    /**
     * Holds the collector launched by start(), which returns early while this job is active, so a
     * repeated start() does not add a second collector.
     */
    private var remoteListenerJob: Job? = null
    private var plannerListenerJob: Job? = null
    /**
     * Set only after a registration succeeds, and cleared by removeListener or by a listener
     * error; launchPlannerListener compares against it to skip re-registering the same planner.
     */
    private var currentPlannerId: String? = null
    private var listenerRegistration: ListenerRegistration? = null

    /**
     * Started eagerly so getTermsFrom can read .value synchronously; it holds an empty list until
     * the DAO's LiveData first emits.
     */
    private val localTerms: StateFlow<List<Term>> =
        termDao.getAll()
            .asFlow()
            .stateIn(externalScope, SharingStarted.Eagerly, emptyList())

    private data class TermWithPlannerId(val term: Term, val plannerId: String)

    /**
     * Null means no snapshot has arrived yet, which differs from an empty list; remoteTerms stays
     * null until both this and the planner snapshots are non-null.
     */
    private val plannerIdState = MutableStateFlow<List<TermWithPlannerId>?>(null)
    private val remoteTerms: StateFlow<List<Term>?> =
        combine(plannerIdState, plannerRepo.plannerSnapshotsState) { termsWithPlanner, planners ->
            if (termsWithPlanner == null || planners == null) return@combine null

            val plannersMap = planners.associateBy { it.id }
            termsWithPlanner
                .mapNotNull { item ->
                    val planner = plannersMap[item.plannerId] ?: return@mapNotNull null
                    // apply mutates the parsed Term in place and returns it. A term whose
                    // plannerId, say "p1", is missing from the planners map was already dropped
                    // one line up.
                    item.term.apply { this.planner = planner }
                }
        }.stateIn(externalScope, SharingStarted.Eagerly, null)

    /**
     * With cloud sync on but no remote snapshot yet, this emits an empty list instead of falling
     * back to the local terms.
     */
    private val terms =
        combine(syncState, localTerms, remoteTerms) { useCloud, local, remote ->
            if (useCloud) {
                remote ?: emptyList()
            } else {
                local
            }
        }.stateIn(externalScope, SharingStarted.Eagerly, emptyList())

    init {
        externalScope.launch {
            withContext(dispatcher) {
                // debounce(1000L) turns a burst of snapshots arriving within one second into a
                // single replaceAll with the last list. Null is skipped so that local data is not
                // replaced before the first snapshot arrives.
                remoteTerms
                    .debounce(1000L)
                    .collect { remote ->
                        if (remote == null) return@collect

                        val realm = Realm.getDefaultInstance()
                        realm.termDao().replaceAll(remote)
                        realm.close()
                    }
            }
        }
    }

    fun getTermsFrom(source: SyncSource?): List<Term> {
        return when (source) {
            // toMutableList returns a new list, so callers can change it without touching the
            // flow's value.
            SyncSource.LOCAL -> localTerms.value.toMutableList()
            // REMOTE gives an empty list while sync is off; a null source falls through to
            // whatever terms currently holds.
            SyncSource.REMOTE -> if (syncState.value) terms.value else listOf()
            else -> terms.value
        }
    }

    fun getTermsForPlanner(plannerId: String): List<Term> {
        // Terms with a null planner never match any id.
        return terms.value.filter { it.planner?.id == plannerId }
    }

    fun getRemoteTerms(): StateFlow<List<Term>?> = remoteTerms

    fun getTerms(): StateFlow<List<Term>> = terms

    /**
     * The return type is Any because the cloud branch returns a Boolean and the local branch
     * returns Unit.
     */
    suspend fun saveTerms(terms: List<Term>, skipCommit: Boolean = true): Any {
        return if (syncState.value) {
            uploadTerms(terms, skipCommit)
        } else {
            replaceLocalTerms(terms)
        }
    }

    private suspend fun replaceLocalTerms(terms: List<Term>) {
        termDao.replaceAll(terms)
    }

    private suspend fun uploadTerms(terms: List<Term>, skipCommit: Boolean): Boolean {
        val firestoreTerms = terms.map { FirestoreTerm(it) }

        // Terms without a planner id are left out. chunked(400) keeps each batch below Firestore's
        // limit of 500 writes per batch.
        val chunks = firestoreTerms
            .mapNotNull { term ->
                val plannerRef = term.planner?.id ?: return@mapNotNull null

                Pair(
                    firestore.collection(COLLECTION_NAME_PLANNER)
                        .document(plannerRef)
                        .collection(COLLECTION_NAME)
                        .document(term.id.toString()),
                    term.toMap()
                )
            }
            .chunked(400)

        // Example: 850 terms give batches of 400, 400 and 50, committed in order. If waiting is on
        // and the second batch fails, the method returns false after the first batch has already
        // been committed.
        chunks.forEach { chunk ->
            val batch = firestore.batch()
            chunk.forEach { (ref, data) -> batch.set(ref, data) }
            // The batch is always committed; the flag only decides whether to wait for it
            val commitTask = batch.commit()
            if (!skipCommit) {
                try {
                    commitTask.await()
                } catch (e: Exception) {
                    Log.e(TAG, "Error inserting terms to Firestore", e)
                    return false
                }
            }
        }

        return true
    }

    fun observeTermsForPlanner(plannerId: String): LiveData<List<Term>> {
        return terms
            .map { terms ->
                terms.filter { term -> term.planner?.id == plannerId }
            }
            .asLiveData()
    }

    /**
     * Unlike saveTerms, the cloud branch replaces the planner's whole term set instead of only
     * adding to it.
     */
    suspend fun saveTermsForPlanner(plannerId: String, terms: List<Term>): Boolean {
        return if (syncState.value) {
            uploadPlannerTerms(plannerId, terms)
        } else {
            upsertTerms(plannerId, terms)
        }
    }

    /**
     * Any exception from the DAO is logged and reported as false.
     */
    private suspend fun upsertTerms(plannerId: String, terms: List<Term>): Boolean {
        return try {
            termDao.upsert(plannerId, terms)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error on upsert", e)
            false
        }
    }

    /**
     * Returns true once commit() has been issued, without waiting for its result; only exceptions
     * thrown while the batch is being built yield false.
     */
    private fun uploadPlannerTerms(plannerId: String, terms: List<Term>): Boolean {
        try {
            val batch = firestore.batch()
            val plannerRef = firestore.collection(COLLECTION_NAME_PLANNER)
                .document(plannerId)

            // Deletes are queued before the sets, using the repository's current view of this
            // planner's terms.
            this.getTermsForPlanner(plannerId).forEach {
                batch.delete(
                    plannerRef.collection(COLLECTION_NAME)
                        .document(it.id.toString())
                )
            }

            terms.forEach {
                batch.set(
                    plannerRef.collection(COLLECTION_NAME)
                        .document(it.id.toString()),
                    FirestoreTerm(it).toMap()
                )
            }

            batch.commit()
        } catch (e: Exception) {
            Log.e(TAG, "Error inserting term to Firestore", e)
            return false
        }
        return true
    }

    private suspend fun deleteLocalTerms(ids: List<Long>) {
        termDao.deleteLocal(ids)
    }

    /**
     * start() cancels and joins the previous listener job before calling this.
     */
    private fun launchPlannerListener(plannerId: String): Job {
        return externalScope.launch {
            // If the listener is already active for the same planner, do nothing
            if (plannerId == currentPlannerId) return@launch

            // Remove previous listener if switching planners
            removeListener()

            if (plannerId.isBlank()) {
                return@launch
            }

            // Because delay is a suspension point, cancelling this job within 100 ms stops it
            // before any listener is registered.
            delay(100)
            Log.d(TAG, "Starting listener registration for plannerId: $plannerId")

            listenerRegistration = firestore.collection(COLLECTION_NAME_PLANNER)
                .document(plannerId)
                .collection(COLLECTION_NAME)
                .limit(100)
                .addSnapshotListener { snapshot, e ->
                    if (e != null) {
                        Log.e(TAG, "Error listening to term collection", e)
                        currentPlannerId = null
                        return@addSnapshotListener
                    }

                    snapshot?.let {
                        val terms = it.documents
                            .mapNotNull { doc -> parseTermDocument(doc) }

                        // The full document list replaces plannerIdState, so remoteTerms mirrors
                        // the whole snapshot rather than a delta.
                        plannerIdState.value = terms

                        externalScope.launch {
                            withContext(Dispatchers.Main) {
                                // Removed ids that do not parse as Long are ignored by the
                                // mapNotNull below.
                                val removals = it.documentChanges.extractRemovedIds()
                                val ids = removals
                                    .mapNotNull { id -> id.toLongOrNull() }

                                deleteLocalTerms(ids)
                            }
                        }
                    }
                }

            currentPlannerId = plannerId
        }
    }


    private fun parseTermDocument(document: DocumentSnapshot): TermWithPlannerId? {
        // The planner id is the document's grandparent: a term document sits in the terms
        // collection, which sits under the planner document.
        val plannerId = document.reference.parent.parent?.id ?: return null

        return try {
            // The !! turns a null from fromDocument into an exception caught below, so both
            // missing and malformed documents yield null.
            val firestoreTerm = FirestoreTerm.fromDocument(document)!!
            val term = firestoreTerm.toTerm()

            TermWithPlannerId(term, plannerId)
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing term from document", e)
            null
        }
    }

    /**
     * Clearing currentPlannerId makes the next launchPlannerListener register again, even for the
     * same id.
     */
    private fun removeListener() {
        listenerRegistration?.remove()
        listenerRegistration = null
        currentPlannerId = null
    }

    /**
     * plannerIdState is not reset here, so remoteTerms keeps its last list after stopping.
     */
    override fun stop() {
        Log.d(TAG, "Stopping to listen to remote changes")
        remoteListenerJob?.cancel()
        remoteListenerJob = null
        plannerListenerJob?.cancel()
        plannerListenerJob = null
        removeListener()
    }

    override fun start() {
        if (remoteListenerJob?.isActive == true) return

        Log.d(TAG, "Starting to listen to remote changes")
        remoteListenerJob = externalScope.launch {
            // Only syncState and the selected id decide the value; currentUserId and
            // combinedPlanners only re-trigger it, and distinctUntilChanged drops the repeats.
            // Example: sync on with "p1" selected starts a listener for "p1"; turning sync off
            // emits null and removes it.
            combine(
                syncState,
                currentUserId,
                plannerRepo.combinedPlanners,
                plannerRepo.selectedPlannerPref.asFlow()
            ) { isEnabled, _, _, selectedPlannerId ->
                if (!isEnabled || selectedPlannerId.isBlank()) null else selectedPlannerId
            }
                .distinctUntilChanged()
                .collect { plannerId ->
                    plannerListenerJob?.cancelAndJoin()
                    // The cancelAndJoin above ensures the old launch has finished before a new one
                    // touches listenerRegistration.
                    if (plannerId != null) {
                        plannerListenerJob = launchPlannerListener(plannerId)
                    } else {
                        removeListener()
                    }
                }
        }
    }

    companion object {
        private const val TAG = "TermRepository"
        /**
         * Terms are stored at syncedPlanners/{plannerId}/terms/{termId}.
         */
        private const val COLLECTION_NAME_PLANNER = "syncedPlanners"
        private const val COLLECTION_NAME = "terms"
    }
}
