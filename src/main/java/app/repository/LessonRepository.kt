/*
 * Keeps lessons and their occurrences either in the local Realm DAOs or in a Firestore synced
 * planner, and serves whichever side `syncState` selects. `start()` watches the sync state, the
 * user, the planners and the selected-planner preference. It attaches two snapshot listeners for
 * the chosen planner, and these fill `remoteLessonsWithIds` and `remoteOccurrences`. Those two are
 * joined with timetables, subjects and teachers into `remoteLessons`, which is also mirrored into
 * Realm after a one-second pause. `allLessonsFlow` and `allOccurrencesFlow` pick the local or
 * remote side, and the read methods filter them. Write methods branch on `syncState.value` and
 * then call `scheduleOneTimeSync()`, while collaborative lessons are written with batches under
 * `collaborativeTimetables`.
 */
package app.repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import com.google.firebase.Firebase
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch
import com.google.firebase.firestore.firestore
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLesson
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLessonOccurrence
import zalbevik.android.gradehelper.data.firestore.model.FirestoreLesson
import zalbevik.android.gradehelper.data.firestore.model.FirestoreLessonOccurrence
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.realm.Timetable
import dao2.LessonDao
import dao2.LessonOccurrenceDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import app.repository.BaseRepository.SyncSource
import app.firestore.CollectionDocumentId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce

/**
 * The default scope uses a `SupervisorJob`, so a failing child coroutine does not cancel the other
 * eagerly shared flows or the listener job.
 */
class LessonRepository(
    context: Context,
    private val plannerRepo: PlannerRepository,
    subjectRepo: SubjectRepository,
    teacherRepo: TeacherRepository,
    timetableRepo: TimetableRepository,
    private val lessonDao: LessonDao,
    private val lessonOccurrenceDao: LessonOccurrenceDao,
    externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : BaseRepository(context, externalScope), LessonSyncController {

    /**
     * The collector launched by `start()`. `setTimetableListener` reads it under the same lock as
     * `stop()`, so a setup that runs after `stop()` finds it null or cancelled and attaches
     * nothing.
     */
    private var listenerJob: Job? = null
    /**
     * The planner whose listeners are attached. `start()` compares each new planner id with it to
     * avoid attaching the same listeners twice, and `clearListeners` or a listener error resets it
     * to null.
     */
    private var activePlannerId: String? = null
    /**
     * Held so `clearListeners` can remove the Firestore listener. Both registrations are replaced
     * together for one planner.
     */
    private var lessonsListener: ListenerRegistration? = null
    private var occurrencesListener: ListenerRegistration? = null

    /**
     * Started eagerly with an empty list, so synchronous reads such as `getLessonsBySource(LOCAL)`
     * return empty until Realm has emitted once.
     */
    private val localLessons: StateFlow<List<Lesson>> = lessonDao.observeAll().asFlow()
        .stateIn(externalScope, SharingStarted.Eagerly, emptyList())

    // Local occurrences (observed with Flow)
    private val localOccurrences: StateFlow<List<LessonOccurrence>> =
        lessonOccurrenceDao.observeAllOccurrences().asFlow()
            .stateIn(externalScope, SharingStarted.Eagerly, emptyList())

    /**
     * Null means nothing has been received yet, or that sync was turned off. This is kept apart
     * from an empty list so that `remoteLessons` and the Realm mirror can tell loading from "no
     * lessons".
     */
    private val remoteLessonsWithIds = MutableStateFlow<List<LessonWithIds>?>(null)
    private val remoteOccurrences = MutableStateFlow<List<LessonOccurrence>?>(null)

    // Compose remote lessons with their occurrences, timetables, subjects, and teachers using Flows
    private val remoteLessons: StateFlow<List<Lesson>?> = combine(
        remoteLessonsWithIds,
        remoteOccurrences,
        timetableRepo.timetablesWithPlanners,
        subjectRepo.subjectsFlowState,
        teacherRepo.getLocalTeachersFlow(),
    ) { lessonsWithIds, occurrences, timetables, subjects, teachers ->
        if (lessonsWithIds == null || occurrences == null) {
            // Stays null until both listeners have delivered, so a lesson list is never built
            // against occurrences that are still missing.
            null
        } else {
            val occurrencesByLessonId = occurrences.groupBy { it.lessonId.orEmpty() }
            val timetablesById = timetables.associateBy { it.id }
            val subjectsById = subjects.associateBy { it.id }
            val teachersById = teachers.associateBy { it.id }
            // Lessons that `resolveLesson` rejects are dropped. For example, with 3 parsed lessons
            // where one has no occurrences in the snapshot, 2 lessons are emitted.
            lessonsWithIds.mapNotNull {
                it.resolveLesson(occurrencesByLessonId, timetablesById, subjectsById, teachersById)
            }
        }
    }.stateIn(externalScope, SharingStarted.Eagerly, null)

    // Local or remote lessons, depending on the sync state
    val allLessonsFlow: StateFlow<List<Lesson>> = combine(
        syncState,
        localLessons,
        remoteLessons,
        localOccurrences,
    ) { syncActive, local, remote, occurrences ->
        // Local lessons are stored apart from their occurrences; each gets its own back, as the
        // remote ones do.
        val occurrencesByLessonId = occurrences.groupBy { it.lessonId }
        // While sync is on but the remote data has not arrived, this emits an empty list rather
        // than falling back to local lessons. The local branch builds a fresh `Lesson` from each
        // entry before attaching its occurrences, instead of assigning to the DAO's objects.
        if (syncActive) remote ?: emptyList()
        else local.map { lesson -> Lesson(lesson).apply { this.occurrences = occurrencesByLessonId[lesson.id].orEmpty() } }
    }.stateIn(externalScope, SharingStarted.Eagerly, emptyList())

    // Local or remote occurrences, depending on the sync state
    val allOccurrencesFlow: StateFlow<List<LessonOccurrence>> = combine(
        syncState,
        localOccurrences,
        remoteOccurrences,
    ) { syncActive, local, remote ->
        if (syncActive) remote ?: emptyList() else local
    }.stateIn(externalScope, SharingStarted.Eagerly, emptyList())

    init {
        // Mirrors the remote lessons, with their occurrences, into Realm once updates have
        // settled. A null (still loading) list is skipped rather than written as empty.
        externalScope.launch {
            // `dispatcher` comes from `BaseRepository`, and the whole collection, including the
            // DAO insert, runs on it.
            withContext(dispatcher) {
                // The debounce makes a burst collapse into one write. For instance, if a lessons
                // snapshot and an occurrences snapshot arrive 300 ms apart, only the list built
                // after the second is inserted, 1000 ms after it.
                remoteLessons
                    .debounce(1000L)
                    .collect { lessons -> lessons?.let { lessonDao.insertLessons(it) } }
            }
        }
    }

    companion object {
        /**
         * For each pair, skips a lesson whose timetable has no id, then adds the lesson and its
         * occurrences as new documents to the caller's batch. Each new lesson id is appended to
         * `list`, so `list` follows input order minus the skipped lessons.
         */
        private fun addCollaborativeLessonsToBatch(
            lessonWithOccurrences: List<CollaborativeLessonWithOccurrences>,
            firestore: FirebaseFirestore,
            list: MutableList<String>,
            batch: WriteBatch
        ) {
            lessonWithOccurrences.forEach { (lesson, occurrences) ->
                val timetableId = lesson.timetable?.id ?: return@forEach
                // `document()` with no argument creates a new id on the client, so the id is known
                // before the batch is committed.
                val docRef = firestore.collection("collaborativeTimetables")
                    .document(timetableId)
                    .collection("collaborativeLessons")
                    .document()

                batch.set(docRef, lesson.toMap())

                // Assicurati che la lezione abbia un ID prima di salvare le occorrenze sottostanti
                val lessonId = docRef.id
                val occurrencesRef = docRef.collection("collaborativeLessonOccurrences")

                occurrences.forEach {
                    // This overwrites `lessonId` on the caller's occurrence objects so that
                    // `toMap` carries the parent id.
                    it.lessonId = lessonId
                    val occurrenceRef = occurrencesRef.document()
                    batch.set(occurrenceRef, it.toMap(timetableId))
                }

                // For example, with 3 inputs where the middle one has no timetable, 2 ids are
                // added, for the first and third lessons.
                list.add(lessonId)
            }
        }
    }

    /**
     * Both ids must match, and the result emits null whenever no such lesson exists in the
     * currently selected source.
     */
    fun observeLesson(timetableId: String, lessonId: String): LiveData<Lesson?> {
        return allLessonsFlow.map { all ->
            all.firstOrNull { it.id == lessonId && it.timetable?.id == timetableId }
        }.asLiveData()
    }

    /** The lesson of a subject in a timetable. */
    fun getLessonDetails(subjectId: String, timetableId: String): Flow<Lesson?> {
        // Emits again on every change of `allLessonsFlow`, even when the matched lesson is the
        // same, because no `distinctUntilChanged` is applied. The first lesson whose subject and
        // timetable match wins.
        return allLessonsFlow.map { all ->
            all.firstOrNull { it.subject?.id == subjectId && it.timetable?.id == timetableId }
        }
    }

    /**
     * Filters the whole current list each time, so the result also switches between local and
     * remote when the sync state changes.
     */
    fun observeLessonsByTimetable(timetableId: String): LiveData<List<Lesson>> {
        return allLessonsFlow.map { all ->
            all.filter { it.timetable?.id == timetableId }
        }.asLiveData()
    }

    /**
     * The branch follows the sync state at call time. The remote path returns null when the lesson
     * has no `timetable.planner.id`, and `scheduleOneTimeSync()` still runs in that case.
     */
    suspend fun saveLesson(lesson: Lesson): String? {
        val id = if (syncState.value) {
            insertLessonToFirestore(lesson)
        } else {
            insertLocalLessonId(lesson)
        }
        scheduleOneTimeSync()
        return id
    }

    /**
     * With the default `skipCommitAwait` = true, remote batch commits are not waited for and every
     * built id is returned.
     */
    suspend fun insertLessons(lessons: List<Lesson>, skipCommitAwait: Boolean = true): List<String> {
        val ids = if (syncState.value) {
            insertLessonsToFirestore(lessons, skipCommitAwait)
        } else {
            saveLocalLessons(lessons)
        }
        scheduleOneTimeSync()
        return ids
    }

    /**
     * Returns false when the lesson has no timetable id or the call throws. The delete task is not
     * awaited, so true only means the delete was issued.
     */
    fun deleteCollaborativeLesson(lesson: CollaborativeLesson): Boolean {
        return lesson.timetable?.id?.let { timetableId ->
            try {
                Firebase.firestore.collection("collaborativeTimetables")
                    .document(timetableId)
                    .collection("collaborativeLessons")
                    .document(lesson.id)
                    .delete()
                true
            } catch (e: Exception) {
                Log.e("LessonRepository", "Error deleting collaborative lesson", e)
                false
            }
        } ?: false
    }

    /**
     * Rewrites the lesson, upserts the given occurrences and deletes the listed ids that are no
     * longer present, all in one batch.
     */
    fun updateCollaborativeLesson(
        lesson: CollaborativeLesson,
        occurrences: List<CollaborativeLessonOccurrence>,
        existingOccurrencesIds: List<String>
    ): Boolean {
        return lesson.timetable?.id?.let { timetableId ->
            try {
                val timetableRef = Firebase.firestore.collection("collaborativeTimetables").document(timetableId)
                val lessonRef = timetableRef.collection("collaborativeLessons").document(lesson.id)
                val occurrencesRef = lessonRef.collection("collaborativeLessonOccurrences")

                // Determine occurrences to delete: those that exist in Firestore but not in the updated list
                val occurrenceIdsToKeep = occurrences.map { it.id }
                // For example, existing ids [a, b, c] and new occurrences [a, d] give deletes for
                // b and c, while a and d are set with merge.
                val occurrenceIdsToDelete =
                    existingOccurrencesIds.filter { it !in occurrenceIdsToKeep }

                // Use a batch for atomic updates and deletions
                val batch = Firebase.firestore.batch()

                // 1. Update the lesson document itself
                batch.update(lessonRef, lesson.toMap())

                // 2. Update/Add occurrences, setting them to reference the parent lesson ID
                occurrences.forEach { occurrence ->
                    occurrence.lessonId = lesson.id // Ensure parent ID is set
                    // Each occurrence is written under its own id, so an id that matches an
                    // existing document is merged into it rather than added as a new one.
                    val occurrenceDocRef = occurrencesRef.document(occurrence.id)
                    // Use set with merge=true for insertion/update
                    batch.set(occurrenceDocRef, occurrence.toMap(timetableId), SetOptions.merge())
                }

                // 3. Delete occurrences marked for removal
                occurrenceIdsToDelete.forEach { occurrenceId ->
                    val occurrenceDocRef = occurrencesRef.document(occurrenceId)
                    batch.delete(occurrenceDocRef)
                }

                // The commit is not awaited, so true means the batch was built and submitted.
                batch.commit()
                true
            } catch (e: Exception) {
                Log.e("LessonRepository", "Error updating collaborative lesson", e)
                false
            }
        } ?: false
    }

    /**
     * Deletes by id only, so the passed lessons need valid ids.
     */
    private suspend fun deleteLocalLessons(lessons: List<Lesson>) {
        lessonDao.deleteLessons(lessons.map { it.id })
    }

    /**
     * Same pattern as `saveLesson`: the backend is chosen by the current sync state, then a sync
     * is scheduled whatever the result.
     */
    suspend fun deleteLesson(lesson: Lesson): Boolean {
        val deleted = if (syncState.value) {
            deleteRemoteLesson(lesson)
        } else {
            deleteLocalLesson(lesson)
        }
        scheduleOneTimeSync()
        return deleted
    }

    /**
     * Remote updates replace the whole lesson document. Local updates succeed when the DAO reports
     * at least one changed row.
     */
    suspend fun updateLesson(lesson: Lesson): Boolean {
        val updated = if (syncState.value) {
            updateLessonInFirestore(lesson)
        } else {
            updateLocalLesson(lesson)
        }
        scheduleOneTimeSync()
        return updated
    }

    private suspend fun deleteLocalLesson(lesson: Lesson): Boolean {
        return lessonDao.deleteLesson(lesson)
    }

    private fun deleteRemoteLesson(lesson: Lesson): Boolean {
        // Remote lessons live under `syncedPlanners/{plannerId}/lessons`, so a lesson without a
        // planner cannot be located and false is returned.
        val plannerId = lesson.timetable?.planner?.id ?: return false
        return try {
            // Only the lesson document is deleted. Occurrences live in the separate
            // `lessonOccurrences` collection and are not touched here.
            firestore.collection("syncedPlanners")
                .document(plannerId).collection("lessons").document(lesson.id).delete()
            true
        } catch (e: Exception) {
            Log.e("LessonRepository", "Error deleting lesson from Firestore", e)
            false
        }
    }

    /**
     * A null source means "whichever side is active now". Each branch returns a new list made with
     * `toList()` from the current value, without suspending.
     */
    fun getLessonsBySource(source: SyncSource?): List<Lesson> {
        return when (source) {
            SyncSource.LOCAL -> localLessons.value.toList()
            SyncSource.REMOTE -> (remoteLessons.value ?: emptyList()).toList()
            else -> allLessonsFlow.value.toList()
        }
    }

    /**
     * A lesson id only matches together with its timetable id.
     */
    fun findLesson(timetableId: String, lessonId: String, source: SyncSource? = null): Lesson? {
        return getLessonsBySource(source).find {
            it.id == lessonId && it.timetable?.id == timetableId
        }
    }

    fun getLessonsForTimetable(timetableId: String, source: SyncSource? = null): List<Lesson> {
        return getLessonsBySource(source).filter { it.timetable?.id == timetableId }
    }

    /**
     * Mirrors `getLessonsBySource` for occurrences; a remote list that has not loaded yet yields
     * an empty list.
     */
    fun getOccurrencesBySource(source: SyncSource?): List<LessonOccurrence> {
        return when (source) {
            SyncSource.LOCAL -> localOccurrences.value.toList()
            SyncSource.REMOTE -> (remoteOccurrences.value ?: emptyList()).toList()
            else -> allOccurrencesFlow.value.toList()
        }
    }

    /**
     * Unlike `getOccurrencesBySource`, this keeps null, so callers can tell "not loaded" from
     * "none".
     */
    fun getRemoteOccurrences(): List<LessonOccurrence>? =
        remoteOccurrences.value?.toList()

    private suspend fun saveLocalLessons(lessons: List<Lesson>): List<String> {
        return lessonDao.insertLessons(lessons)
    }

    private suspend fun insertLocalLessonId(lesson: Lesson): String? {
        return lessonDao.insertLesson(lesson)
    }

    private suspend fun updateLocalLesson(lesson: Lesson): Boolean {
        return lessonDao.updateLesson(lesson) > 0
    }

    /**
     * Returns null when the lesson has no timetable id or building the batch throws. The returned
     * id is created on the client, so it is returned before the commit completes.
     */
    fun insertCollaborativeLesson(
        lesson: CollaborativeLesson,
        occurrences: List<CollaborativeLessonOccurrence>
    ): String? {
        return lesson.timetable?.id?.let { timetableId ->
            val lessonMap = lesson.toMap()
            try {
                val firestore = Firebase.firestore
                val docRef = firestore.collection("collaborativeTimetables")
                    .document(timetableId)
                    .collection("collaborativeLessons")
                    .document()

                val batch = firestore.batch()

                // 1. Aggiungiamo la lezione al batch
                batch.set(docRef, lessonMap)

                // This is read after `batch.set` but before any commit, which works because the id
                // is already fixed when `document()` creates the reference.
                val lessonId = docRef.id

                // 2. Definiamo la sottocollezione delle occorrenze
                val occurrencesRef = docRef.collection("collaborativeLessonOccurrences")

                // Every occurrence gets a new document, so calling this twice with the same
                // occurrences stores them twice.
                occurrences.forEach { occurrence ->
                    // Settiamo l'ID del genitore prima della serializzazione
                    occurrence.lessonId = lessonId

                    // Creiamo un riferimento a un NUOVO documento vuoto per ogni occorrenza
                    val singleOccurrenceRef = occurrencesRef.document()

                    val occurrenceMap = occurrence.toMap(timetableId)
                    batch.set(singleOccurrenceRef, occurrenceMap)
                }

                // 3. Eseguiamo tutto in modo atomico
                batch.commit()
                docRef.id
            } catch (e: Exception) {
                Log.e("LessonRepository", "Error inserting collaborative lesson", e)
                null
            }
        }
    }

    /**
     * `runBatch` builds the batch through `addCollaborativeLessonsToBatch` and commits it. Its
     * task is not awaited, so the ids are those that were queued, and only an exception thrown
     * during the call leads to an empty list.
     */
    fun insertCollaborativeLessons(lessonWithOccurrences: List<CollaborativeLessonWithOccurrences>): List<String> {
        val firestore = Firebase.firestore
        val list: MutableList<String> = mutableListOf<String>()

        try {
            firestore.runBatch { batch ->
                addCollaborativeLessonsToBatch(lessonWithOccurrences, firestore, list, batch)
            }
        } catch (e: Exception) {
            Log.e("LessonRepository", "Error inserting collaborative lessons", e)
            return emptyList()
        }
        return list
    }

    /**
     * Also resets `activePlannerId`, so the next non-null planner id from `start()` attaches fresh
     * listeners even when it equals the previous one.
     */
    private fun clearListeners() {
        lessonsListener?.remove()
        lessonsListener = null
        occurrencesListener?.remove()
        occurrencesListener = null
        activePlannerId = null
    }

    /**
     * Runs in its own coroutine under the repository lock. It exits at once unless `listenerJob`
     * is active, and it replaces any earlier listeners before attaching two new ones.
     */
    private fun setTimetableListener(plannerId: String): Job {
        return externalScope.launch {
            synchronized(this@LessonRepository) {
                if (listenerJob?.isActive != true) return@launch
                clearListeners()
                activePlannerId = plannerId
                val plannerRef = firestore.collection("syncedPlanners").document(plannerId)
                // Each collection is read with a limit of 1000 documents, so a planner with more
                // lessons is seen only partly. Every snapshot replaces the whole list.
                lessonsListener = plannerRef.collection("lessons").limit(1000).addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        Log.e("LessonRepository", "Error listening to lesson collection", error)
                        // A later emission for the same planner attaches the listeners again.
                        activePlannerId = null
                        return@addSnapshotListener
                    }
                    if (snapshot == null) return@addSnapshotListener
                    // Documents that fail to parse are left out. Every lessons snapshot, including
                    // the first, triggers a one-time sync.
                    remoteLessonsWithIds.value = snapshot.documents.mapNotNull { parseLessonWithIds(it) }
                    // Reschedule lesson notifications
                    scheduleOneTimeSync()
                }
                // Occurrence snapshots update the flow but do not schedule a sync.
                occurrencesListener = plannerRef.collection("lessonOccurrences").limit(1000).addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        Log.e("LessonRepository", "Error listening to lesson occurrence collection", error)
                        activePlannerId = null
                        return@addSnapshotListener
                    }
                    if (snapshot == null) return@addSnapshotListener
                    // Replaces the whole remote occurrence list; entries that cannot be parsed are
                    // dropped.
                    remoteOccurrences.value = snapshot.documents.mapNotNull { parseLessonOccurrence(it) }
                }
            }
        }
    }

    override fun stop() {
        Log.d("LessonRepository", "Stopping to listen to remote changes")
        // Uses the same lock as `setTimetableListener`, so a setup cannot interleave with the
        // cancel. The remote flows keep their last values here; only a null planner id in
        // `start()` resets them.
        synchronized(this) {
            listenerJob?.cancel()
            listenerJob = null
            clearListeners()
        }
    }

    /**
     * Does nothing while a previous job is still active, so repeated calls are harmless.
     */
    override fun start() {
        // Evita di avviare più listener se quello esistente è già attivo
        if (listenerJob?.isActive == true) return

        Log.d("LessonRepository", "Starting to listen to remote changes")
        listenerJob = externalScope.launch {
            // A planner id is emitted only when sync is on, a user is signed in, and the selected
            // planner is present in `combinedPlanners`. For example, with sync on, user u,
            // planners [p1, p2] and selected p2, this emits p2, while selected p3 gives null.
            combine(
                syncState,
                currentUserId,
                plannerRepo.combinedPlanners,
                plannerRepo.selectedPlannerPref.asFlow(),
            ) { syncActive, userId, planners, selectedPlannerId ->
                if (syncActive && userId != null) {
                    planners.data.firstOrNull { it.id == selectedPlannerId }?.id
                } else {
                    null
                }
            }.distinctUntilChanged().collect { plannerId ->
                if (plannerId == null) {
                    // On null, the listeners are removed and both remote flows return to the "not
                    // loaded" state, so `remoteLessons` becomes null.
                    clearListeners()
                    remoteLessonsWithIds.value = null
                    remoteOccurrences.value = null
                } else if (plannerId != activePlannerId) {
                    // `join()` holds the collector until the listeners are attached, so a quick
                    // change of planner cannot run two setups at once.
                    setTimetableListener(plannerId).join()
                }
            }
        }
    }

    private fun updateLessonInFirestore(lesson: Lesson): Boolean {
        // Same path rule as delete. `set` without merge replaces every field of the document, and
        // the task is not awaited.
        val plannerId = lesson.timetable?.planner?.id ?: return false
        return try {
            firestore.collection("syncedPlanners")
                .document(plannerId).collection("lessons").document(lesson.id)
                .set(FirestoreLesson(lesson).toMap())
            true
        } catch (e: Exception) {
            Log.e("LessonRepository", "Error updating lesson in Firestore", e)
            false
        }
    }

    private fun insertLessonToFirestore(lesson: Lesson): String? {
        val plannerId = lesson.timetable?.planner?.id ?: return null
        return try {
            val collection = firestore.collection("syncedPlanners")
                .document(plannerId).collection("lessons")

            // The lesson's own id is the document id, as in the bulk insert, so its occurrences
            // (keyed by lessonId) still resolve to it. Only a lesson without an id gets a fresh one.
            val newId = lesson.id.ifBlank { CollectionDocumentId.getDocumentId() }
            // The write is not awaited, so the id is returned before Firestore confirms it.
            collection.document(newId).set(FirestoreLesson(lesson).toMap())
            return newId
        } catch (e: Exception) {
            Log.e("LessonRepository", "Error inserting lesson to Firestore", e)
            null
        }
    }

    /**
     * Lessons without a planner id are skipped, and each remaining lesson is written under its own
     * `lesson.id`. Returned ids follow the order of the written lessons.
     */
    private suspend fun insertLessonsToFirestore(
        lessons: List<Lesson>,
        skipCommitAwait: Boolean
    ): List<String> {
        // Filtriamo e mappiamo per ottenere solo le lezioni valide
        val validOps = lessons.mapNotNull { lesson ->
            val plannerId = lesson.timetable?.planner?.id ?: return@mapNotNull null

            // Prepariamo il riferimento e la mappa dei dati
            val docRef = firestore.collection("syncedPlanners")
                .document(plannerId)
                .collection("lessons")
                .document(lesson.id)

            val map = FirestoreLesson(lesson).toMap()
            docRef to map
        }

        val insertedIds = mutableListOf<String>()

        // Le operazioni vengono suddivise in batch da al massimo 400 scritture
        val maxBatchSize = 400

        // Writes are split into batches of at most 400. For example, 950 valid lessons give three
        // batches of 400, 400 and 150.
        for (chunk in validOps.chunked(maxBatchSize)) {
            val batch = firestore.batch()

            // Aggiungiamo tutte le operazioni al batch
            chunk.forEach { (docRef, map) ->
                batch.set(docRef, map)
            }

            // Eseguiamo
            if (skipCommitAwait) {
                // The batch is not awaited on this path, so its ids are reported whatever the
                // outcome.
                batch.commit()
            } else {
                try {
                    val future = batch.commit()
                    // A failed commit is logged and the chunk's IDs are not reported.
                    future.await()
                } catch (e: Exception) {
                    Log.e("LessonRepository", "Error inserting lessons to Firestore", e)
                    // Only this chunk's ids are left out; later chunks are still attempted.
                    continue
                }
            }

            // Raccogliamo gli ID dei documenti appena creati
            insertedIds.addAll(chunk.map { it.first.id })
        }

        return insertedIds
    }

    private fun parseLessonWithIds(doc: DocumentSnapshot): LessonWithIds? {
        // A document without a string `timetableId` is skipped, because the lesson could not be
        // attached to a timetable.
        val timetableId = doc.getString("timetableId") ?: return null
        return try {
            val lesson = FirestoreLesson.fromDocument(doc).toLesson()
            LessonWithIds(
                lesson = lesson,
                timetableId = timetableId,
                subjectId = doc.getString("subjectId"),
                teacherIds = doc.get("teacherIds")?.let { rawIds ->
                    rawIds as? List<*>
                }?.mapNotNull { id -> id as? String }
            )
        } catch (e: Exception) {
            Log.e("LessonRepository", "Error parsing lesson from document", e)
            null
        }
    }

    private fun parseLessonOccurrence(doc: DocumentSnapshot): LessonOccurrence? {
        return try {
            val occurrence = FirestoreLessonOccurrence.fromDocument(doc)
            // A null from `fromDocument` throws here and, like any other parse error, ends as a
            // logged null.
            occurrence?.toLessonOccurrence()!!
        } catch (e: Exception) {
            Log.e("LessonRepository", "Error parsing lesson occurrence from document", e)
            null
        }
    }

    /**
     * Pairs a collaborative lesson with the occurrences that are written under it as a
     * subcollection.
     */
    data class CollaborativeLessonWithOccurrences(
        val lesson: CollaborativeLesson,
        val occurrences: List<CollaborativeLessonOccurrence>
    )

    /**
     * Holds a parsed lesson with the raw ids of its timetable, subject and teachers until the
     * lookup maps are available.
     */
    private data class LessonWithIds(
        val lesson: Lesson,
        val timetableId: String,
        val subjectId: String?,
        val teacherIds: List<String>?
    ) {
        /**
         * Sets fields on the held `lesson` itself and returns that same object, so each
         * recomputation of `remoteLessons` reassigns the fields on the same instances.
         */
        fun resolveLesson(
            occurrencesByLessonId: Map<String, List<LessonOccurrence>>,
            timetablesById: Map<String, Timetable>,
            subjectsById: Map<String, Subject>,
            teachersById: Map<String, Teacher>
        ): Lesson? {
            val occurrences = occurrencesByLessonId[lesson.id]
            // A lesson with no occurrences in the current snapshot is left out entirely.
            if (occurrences.isNullOrEmpty()) return null

            // An unknown timetable id drops the lesson, even when its occurrences are present.
            lesson.timetable = timetablesById[timetableId] ?: return null
            lesson.occurrences = occurrences
            // A missing subject gives null, and teacher ids that are not found are dropped, so
            // fewer teachers than ids may remain.
            lesson.subject = subjectId?.let { subjectsById[it] }
            lesson.teachers = teacherIds?.mapNotNull { teachersById[it] }

            return lesson
        }
    }
}
