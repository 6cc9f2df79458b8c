/*
 * Serves grades from either a local DAO or Firestore, choosing by `syncState`. While sync is on, a
 * snapshot listener on the selected planner's `grades` collection parses each document into a
 * `GradeWithIds`. `lookupFlow` then joins these with planners, subjects and terms, and
 * `combinedGradesFlow` exposes either that list or the local one. Reads and writes branch on
 * `syncState` the same way. Resolved remote grades are debounced and copied into Realm, and
 * removed documents are deleted locally. `start()` drives listener registration from sync state
 * and the selected planner, and `stop()` cancels it.
 */
package app.repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import app.firestore.CollectionDocumentId
import app.planner.storage.Grade
import app.planner.storage.gradeDao
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import zalbevik.android.gradehelper.data.firestore.model.FirestoreGrade
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import dao2.GradeDao
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class GradeRepository(
    context: Context,
    private val plannerRepo: PlannerRepository,
    termRepo: TermRepository,
    subjectRepo: SubjectRepository,
    private val gradeDao: GradeDao,
    externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : BaseRepository(context, externalScope), LessonSyncController {

    companion object {
        private const val TAG = "GradeRepository"
    }

    /**
     * The collector launched by `start()`; while it is active, further `start()` calls do nothing.
     */
    private var listenerJob: Job? = null
    /**
     * The coroutine returned by `startListeningFor`; it is cancelled and joined before the next
     * planner is registered.
     */
    private var registrationJob: Job? = null
    /**
     * The planner whose listener is registered; `clearListener` resets it and the snapshot error
     * handler nulls it, so a later request for the same id registers again.
     */
    private var activePlannerId: String? = null
    private var listenerRegistration: ListenerRegistration? = null

    /**
     * Local grades as a flow, shared eagerly so `.value` is readable at once; it starts as an
     * empty list.
     */
    private val gradesFlow =
        gradeDao.getGradesLive().asFlow().stateIn(externalScope, SharingStarted.Eagerly, emptyList())

    /**
     * Holds parsed remote grades, not ids; it stays null until the first snapshot arrives, which
     * keeps `lookupFlow` null.
     */
    private val plannerIdFlow = MutableStateFlow<List<GradeWithIds>?>(null)
    /**
     * Emits null until all four inputs are non-null, then resolves each grade's ids. Any grade
     * whose planner, subject or term is unknown is dropped, so 3 parsed grades with one unknown
     * termId yield 2.
     */
    private val lookupFlow = combine(
        plannerIdFlow,
        plannerRepo.plannerSnapshotsState,
        subjectRepo.subjectsFlowState,
        termRepo.getRemoteTerms(),
    ) { grades, planners, subjects, terms ->
        if (planners == null || subjects == null || terms == null || grades == null) return@combine null
        val plannersById = planners.associateBy { it.id }
        val subjectsById = subjects.associateBy { it.id }
        val termsById = terms.associateBy { it.id }

        grades.mapNotNull { it.resolve(plannersById, subjectsById, termsById) }
    }.stateIn(externalScope, SharingStarted.Eagerly, null)

    /**
     * With sync on this shows the resolved remote list, or an empty list while lookup is still
     * null; with sync off it shows the local grades.
     */
    private val combinedGradesFlow = combine(
        syncState,
        gradesFlow,
        lookupFlow,
    ) { remote, gradesLive, remoteGrades ->
        if (remote) remoteGrades.orEmpty() else gradesLive
    }
        .stateIn(externalScope, SharingStarted.Eagerly, emptyList())

    init {
        // Mirrors the resolved remote grades into the local Realm
        externalScope.launch {
            withContext(dispatcher) {
                // Debouncing by 1000 ms means a burst of snapshots produces one insert of the
                // latest list; a null list is skipped.
                lookupFlow.debounce(1_000).collect { list ->
                    if (list == null) return@collect
                    // A Realm instance is opened for each write and closed after `insertGrades`.
                    val localRealm = Realm.getDefaultInstance()
                    val localGradeDao = localRealm.gradeDao()
                    localGradeDao.insertGrades(list)
                    localRealm.close()
                }
            }
        }
    }

    /**
     * LOCAL reads the DAO-backed list even while sync is on. REMOTE yields an empty list when sync
     * is off. Null returns whatever the combined view holds.
     */
    fun getGradesFrom(source: BaseRepository.SyncSource?): List<Grade> {
        return when (source) {
            BaseRepository.SyncSource.LOCAL -> gradesFlow.value.toList()
            BaseRepository.SyncSource.REMOTE -> if (syncState.value) combinedGradesFlow.value.toList() else emptyList()
            else -> {
                combinedGradesFlow.value.toList()
            }
        }
    }

    fun findGrade(planner: Planner, gradeId: String): Grade? {
        // Searches only the combined view, so with sync on a remote grade that has not resolved is
        // not found.
        return combinedGradesFlow.value.firstOrNull { it.planner?.id == planner.id && it.id == gradeId }
    }

    /**
     * `ignore` only affects the remote path, where true commits batches without waiting for them.
     */
    suspend fun insertGrades(grades: List<Grade>, ignore: Boolean = true): List<String>? {
        return if (syncState.value) insertRemoteGrades(grades, ignore)
        else insertLocalGrades(grades)
    }

    suspend fun deleteGrade(grade: Grade): Boolean {
        return if (syncState.value) deleteRemoteGrade(grade)
        else deleteLocalGrade(grade)
    }

    suspend fun insertGradeRemoteOrLocal(grade: Grade): String? {
        return if (syncState.value) insertRemoteGrade(grade)
        else insertLocalGrade(grade)
    }

    suspend fun updateGrade(grade: Grade): Boolean {
        return if (syncState.value) updateRemoteGrade(grade)
        else updateLocalGrade(grade)
    }

    private suspend fun deleteLocalGrades(gradeIds: List<String>) = gradeDao.deleteGrades(gradeIds)
    private suspend fun deleteLocalGrade(grade: Grade) = gradeDao.deleteGrade(grade)

    private suspend fun insertLocalGrades(grades: List<Grade>) = gradeDao.insertGrades(grades)
    private suspend fun insertLocalGrade(grade: Grade) = gradeDao.insertGrade(grade)
    /**
     * Reports success when the DAO says more than zero rows were updated.
     */
    private suspend fun updateLocalGrade(grade: Grade) = gradeDao.updateGrade(grade) > 0

    /**
     * Each of these filters rebuilds from the combined view on every emission, so it follows sync
     * switches too.
     */
    fun plannerGrades(plannerId: String) = combinedGradesFlow.map {
        it.filter { grade -> grade.planner?.id == plannerId }
    }.asLiveData()

    fun termGrades(plannerId: String, termId: Long) = combinedGradesFlow.map {
        it.filter { grade -> grade.planner?.id == plannerId && grade.term?.id == termId }
    }.asLiveData()

    fun subjectTermGrades(planner: Planner, subjectId: String, termId: Long) = combinedGradesFlow.map {
        it.filter { grade ->
            grade.planner?.id == planner.id &&
                    grade.subject?.id == subjectId &&
                    grade.term?.id == termId
        }
    }.asLiveData()

    /**
     * Returns false when the grade has no planner. Otherwise it returns true once the delete is
     * issued, because the task is not awaited and failures reported by the task do not reach this
     * catch.
     */
    private fun deleteRemoteGrade(grade: Grade): Boolean {
        val plannerId = grade.planner?.id ?: return false
        return try {
            firestore.collection("syncedPlanners")
                .document(plannerId)
                .collection("grades")
                .document(grade.id)
                .delete()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting grade from Firestore", e)
            false
        }
    }

    private suspend fun insertRemoteGrades(
        grades: List<Grade>,
        ignore: Boolean,
    ): List<String> {
        // Grades whose `FirestoreGrade` has no planner id map to null and are dropped before
        // batching.
        val mapped = grades.map { grade ->
            val entry = FirestoreGrade(grade)
            val document = entry.planner?.id?.let { plannerId ->
                firestore.collection("syncedPlanners")
                    .document(plannerId)
                    .collection("grades")
                    .document(entry.id)
            } ?: return@map null
            val data = entry.toMap()
            document to data
        }.filterNotNull()

        val references = mutableListOf<String>()
        // Writes go out in batches of at most 400, so 950 grades become batches of 400, 400 and
        // 150.
        for (batch in mapped.chunked(400)) {
            val writeBatch = firestore.batch()
            batch.forEach { (doc, data) ->
                writeBatch.set(doc, data)
            }
            if (ignore) {
                writeBatch.commit()
            } else {
                try {
                    // With `ignore` false each commit is awaited in turn; a failure is logged and
                    // the loop continues.
                    writeBatch.commit().await()
                } catch (e: Exception) {
                    Log.e(TAG, "Error inserting grades to Firestore", e)
                }
            }
            // Ids are added whether or not the commit succeeded.
            references.addAll(batch.map { it.first.id })
        }
        return references
    }

    /**
     * Stores the grade under a fresh document id from `CollectionDocumentId` and returns that id
     * without awaiting the write; it returns null when there is no planner.
     */
    private fun insertRemoteGrade(grade: Grade): String? {
        val plannerId = grade.planner?.id ?: return null
        return try {
            val collection = firestore.collection("syncedPlanners")
                .document(plannerId)
                .collection("grades")
            val documentId = CollectionDocumentId.getDocumentId()
            val entry = FirestoreGrade(grade)
            collection.document(documentId).set(entry.toMap())
            documentId
        } catch (e: Exception) {
            Log.e(TAG, "Error inserting grade to Firestore", e)
            null
        }
    }

    private fun updateRemoteGrade(grade: Grade): Boolean {
        val plannerId = grade.planner?.id ?: return false
        return try {
            // `set` replaces the whole document at the grade's own id with the mapped grade.
            firestore.collection("syncedPlanners")
                .document(plannerId)
                .collection("grades")
                .document(grade.id)
                .set(FirestoreGrade(grade).toMap())
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error updating grade in Firestore", e)
            false
        }
    }

    /**
     * Returns null, rather than throwing, when the document cannot be mapped or any of its ids is
     * missing.
     */
    private fun parseGrade(document: DocumentSnapshot): GradeWithIds? {
        return runCatching {
            val grade = FirestoreGrade.fromDocument(document)?.toGrade()
            // The path is syncedPlanners/{planner}/grades/{grade}, so the grades collection's
            // parent is the planner document.
            val plannerId = document.reference.parent.parent?.id
            val subjectId = document.getString("subjectId")
            // termId may be stored as a number or a string: "12" becomes 12, while "x" becomes
            // null and drops the grade.
            val termId = when (val value = document.get("termId")) {
                is Long -> value
                is String -> value.toLongOrNull()
                else -> null
            }

            if (grade == null || plannerId == null || subjectId == null || termId == null) {
                return@runCatching null
            }

            GradeWithIds(grade, plannerId, subjectId, termId)
        }.getOrElse {
            Log.e(TAG, "Failed to parse grade from document " + document.id, it)
            null
        }
    }

    /**
     * Keeps the raw ids next to the grade until the planner, subject and term maps exist.
     */
    private data class GradeWithIds(
        val grade: Grade,
        val plannerId: String,
        val subjectId: String,
        val termId: Long,
    ) {
        /**
         * Sets planner, then subject, then term on the grade, returning it only if all three are
         * found. When only the planner is found, `grade.planner` is already assigned although null
         * is returned.
         */
        fun resolve(
            plannersById: Map<String, Planner>,
            subjectsById: Map<String, Subject>,
            termsById: Map<Long, Term>,
        ) = plannersById[plannerId]?.let {
            grade.planner = it
            subjectsById[subjectId]?.let {
                grade.subject = it
                termsById[termId]?.let { term ->
                    grade.term = term
                    grade
                }
            }
        }
    }

    /**
     * Removing the registration and nulling `activePlannerId` lets the next call for the same
     * planner register afresh.
     */
    private fun clearListener() {
        listenerRegistration?.remove()
        listenerRegistration = null
        activePlannerId = null
    }

    /**
     * Does nothing if this planner is already active; a blank id only clears the current listener.
     * The 100 ms delay is a suspension point, so `cancelAndJoin` in `start` can cancel the launch
     * before anything registers.
     */
    private fun startListeningFor(plannerId: String) = externalScope.launch {
        if (plannerId != activePlannerId) {
            clearListener()
            if (plannerId.isNotBlank()) {
                delay(100)
                Log.d(TAG, "Starting listener registration for plannerId: $plannerId")
                // Listens to at most 1000 grade documents of this planner.
                listenerRegistration = firestore
                    .collection("syncedPlanners")
                    .document(plannerId)
                    .collection("grades")
                    .limit(1000)
                    .addSnapshotListener { snapshot, error ->
                        if (error != null) {
                            Log.e(TAG, "Error listening to grade collection group", error)
                            // Only the active id is reset; the registration itself stays in place
                            // until `clearListener` runs.
                            activePlannerId = null
                        } else if (snapshot != null) {
                            // Every snapshot replaces the whole remote list, not just the changed
                            // documents.
                            plannerIdFlow.value = snapshot.documents.mapNotNull(::parseGrade)
                            externalScope.launch {
                                withContext(Dispatchers.Main) {
                                    // Ids that `extractRemovedIds` takes from this snapshot's
                                    // document changes are deleted from the local DAO on the main
                                    // dispatcher.
                                    deleteLocalGrades(snapshot.documentChanges.extractRemovedIds())
                                }
                            }
                        }
                    }
                // Set only after registering, so a cancelled launch leaves the previous state
                // cleared.
                activePlannerId = plannerId
            }
        }
    }

    /**
     * The jobs are cancelled before the listener is removed, so no pending registration can
     * replace it afterwards.
     */
    override fun stop() {
        Log.d(TAG, "Stopping to listen to remote changes")
        listenerJob?.cancel()
        listenerJob = null
        registrationJob?.cancel()
        registrationJob = null
        clearListener()
    }

    /**
     * The combine emits a planner id only while sync is on and the selected id is not blank.
     * Changes to the user or to the planners only retrigger it, and `distinctUntilChanged` then
     * suppresses repeats of the same id.
     */
    override fun start() {
        if (listenerJob?.isActive == true) return
        Log.d(TAG, "Starting to listen to remote changes")
        listenerJob = externalScope.launch {
            combine(
                syncState,
                currentUserId,
                plannerRepo.combinedPlanners,
                plannerRepo.selectedPlannerPref.asFlow(),
            ) { remote, _, _, plannerId ->
                if (remote && !plannerId.isBlank()) plannerId else null
            }.distinctUntilChanged().collect { plannerId ->
                registrationJob?.cancelAndJoin()
                // A null id, meaning sync is off or no planner is selected, removes any listener
                // instead of registering one.
                if (plannerId != null) {
                    registrationJob = startListeningFor(plannerId)
                } else {
                    clearListener()
                }
            }
        }
    }
}
