/*
 * Keeps one live list of homework, exams and reminders, taken either from the local DAOs or from a
 * Firestore snapshot listener depending on syncState, and sends every write to the same side. The
 * three DAO flows are merged into localEventsFlow. Documents from the listener are parsed into
 * syncedEventSnapshots, then joined with planners and subjects into syncedEventsFlow, which is
 * also mirrored into Realm. eventsFlow picks one of the two sources per emission, and all reads
 * and LiveData views come from it. The listener only runs between start and stop, and each write
 * checks syncState.value at call time and then calls scheduleOneTimeSync.
 */
package app.repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import model.ExamRealm
import entity.HomeworkRealm
import cache.ReminderRealm
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import dao2.ExamDao
import dao2.HomeworkDao
import dao.ReminderDao
import zalbevik.android.gradehelper.data.firestore.model.FirestoreExam
import zalbevik.android.gradehelper.data.firestore.model.FirestoreHomework
import zalbevik.android.gradehelper.data.firestore.model.FirestoreReminder
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Exam
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Metadata
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Reminder
import zalbevik.android.gradehelper.realm.Subject
import io.realm.Realm
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.tasks.await
import app.firestore.CollectionDocumentId

/**
 * Repository for managing events (homework, exams, reminders).
 *
 * Events are saved to Firestore when sync is enabled and locally otherwise.
 */
class EventRepository(
    context: Context,
    private val plannerRepo: PlannerRepository,
    subjectRepo: SubjectRepository,
    private val homeworkDao: HomeworkDao,
    private val examDao: ExamDao,
    private val reminderDao: ReminderDao,
    externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : BaseRepository(context, externalScope), LessonSyncController {

    /**
     * Non-null while the collector that starts and stops the Firestore listener is running.
     * start checks it to avoid launching a second collector.
     */
    private var listenJob: Job? = null
    /**
     * Id of the planner whose events collection the listener currently watches, or null when no
     * listener is registered; start compares against it so the same planner is not registered
     * twice.
     */
    private var currentPlannerId: String? = null
    /**
     * Handle returned by addSnapshotListener; calling remove on it is what ends the callbacks.
     */
    private var listenerRegistration: ListenerRegistration? = null

    /** Events stored in the local DAOs. */
    private val localEventsFlow: StateFlow<List<Event>> = combine(
        homeworkDao.observeAll().asFlow(),
        examDao.observeExams().asFlow(),
        reminderDao.observeReminders().asFlow(),
    ) { homework, exams, reminders ->
        homework + exams + reminders
    }.stateIn(
        scope = externalScope,
        started = SharingStarted.Eagerly,
        initialValue = emptyList()
    )

    /** Events parsed from the Firestore listener, before planner and subject are resolved. */
    private val syncedEventSnapshots = MutableStateFlow<List<EventWithPlannerId>?>(null)

    /**
     * Flow that emits synced events with planner and subject resolved.
     * Joins the parsed Firestore events with planners and subjects from repositories.
     */
    private val syncedEventsFlow: StateFlow<List<Event>?> = combine(
        syncedEventSnapshots,
        plannerRepo.plannerSnapshotsState,
        subjectRepo.subjectsFlowState,
    ) { snapshots, planners, subjects ->
        snapshots?.let {
            // Until planners arrive the map is empty, so resolve drops every event and the result
            // is an empty list rather than null.
            val plannersById = planners.orEmpty().associateBy { planner -> planner.id }
            val subjectsById = subjects.associateBy { subject -> subject.id }
            // An event whose planner id is not in the map is dropped; a subject id with no
            // matching subject leaves the subject null instead of dropping the event.
            it.mapNotNull { eventWithPlannerId -> eventWithPlannerId.resolve(plannersById, subjectsById) }
        }
    }
        .stateIn(
            scope = externalScope,
            started = SharingStarted.Eagerly,
            initialValue = null,
        )

    /**
     * The single source for reads. When sync is on but no snapshot has arrived yet (syncedEvents
     * is null), it emits an empty list rather than falling back to the local events.
     */
    private val eventsFlow: StateFlow<List<Event>> = combine(
        syncState,
        localEventsFlow,
        syncedEventsFlow,
    ) { isSyncEnabled, localEvents, syncedEvents ->
        if (isSyncEnabled) syncedEvents.orEmpty() else localEvents
    }.stateIn(
        scope = externalScope,
        started = SharingStarted.Eagerly,
        initialValue = emptyList(),
    )

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so syncedEventsFlow
     * already exists when this collector starts.
     */
    init {
        // Mirrors the synced events into the Realm cache
        externalScope.launch {
            // The collection runs on dispatcher for the lifetime of externalScope. The initial
            // null value writes nothing.
            withContext(dispatcher) {
                // collect handles one emission at a time, so each full list is written in its own
                // Realm transaction and the writes never overlap.
                syncedEventsFlow.collect { writeEvents(it) }
            }
        }
    }

    /**
     * Launches the coroutine that observes sync toggle and authentication,
     * starting or stopping the remote listener accordingly.
     */
    override fun start() {
        // Keeps repeated start calls to a single collector; a cancelled job is not active, so
        // start after stop launches a new one.
        if (listenJob?.isActive == true) return

        Log.d(TAG, "Starting to listen to remote changes")

        listenJob = externalScope.launch {
            // The combinedPlanners value is ignored and left out of the Triple, so an emission
            // where only it changes yields an equal Triple and distinctUntilChanged filters it
            // out.
            combine(
                syncState,
                currentUserId,
                plannerRepo.combinedPlanners,
                plannerRepo.selectedPlannerPref.asFlow(),
            ) { isSyncEnabled, userId, _, selectedId ->
                Triple(isSyncEnabled, userId, selectedId)
            }
                .distinctUntilChanged()
                .collect { (isSyncEnabled, userId, plannerId) ->
                    if (isSyncEnabled && userId != null && !plannerId.isNullOrBlank()) {
                        // The same planner keeps its listener. For a new one, for example moving
                        // from planner A to planner B, the registration for A is removed before B
                        // is registered, so at most one registration exists.
                        if (currentPlannerId != plannerId) {
                            stopRemoteListener()
                            startRemoteListener(plannerId)
                        }
                    } else {
                        // Sync turned off, no signed-in user or a blank planner id all remove the
                        // listener. syncedEventSnapshots is not reset here and keeps its last
                        // list.
                        stopRemoteListener()
                    }
                }
        }
    }

    /**
     * Starts a Firestore listener for the events of the given planner.
     */
    private fun startRemoteListener(plannerId: String): Job =
        externalScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // UNDISPATCHED runs this body on the calling thread straight away, and it has no
            // suspension point, so currentPlannerId and listenerRegistration are set before launch
            // returns and before the collector handles its next value.
            currentPlannerId = plannerId

            // Each snapshot holds at most 5000 documents from the planner's events subcollection.
            listenerRegistration = firestore
                .collection(PLANNERS_COLLECTION)
                .document(plannerId)
                .collection(EVENTS_COLLECTION)
                .limit(5000L)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        // On error, the synced events keep their last value.
                        Log.e(TAG, "Error listening to event collection", error)
                        // Returns from the listener lambda only; the registration stays active and
                        // later snapshots are still handled.
                        return@addSnapshotListener
                    }
                    if (snapshot == null) return@addSnapshotListener
                    // Each snapshot replaces the whole list. Documents that parseEventDocument
                    // cannot read are left out.
                    syncedEventSnapshots.value = snapshot.documents.mapNotNull { doc -> parseEventDocument(doc) }
                    // The Realm mirror only inserts, so documents removed remotely are deleted
                    // from it here.
                    val removedIds = snapshot.documentChanges.extractRemovedIds()
                    // The ids come from the snapshot's document changes, so an empty result
                    // launches nothing.
                    if (removedIds.isNotEmpty()) {
                        // The DAO deletes are suspend calls, so they run in a coroutine instead of
                        // inside the listener callback.
                        externalScope.launch { deleteEventsLocally(removedIds) }
                    }
                }
        }

    /**
     * Stops listening to remote changes.
     */
    override fun stop() {
        // The collector is cancelled before the listener is removed, so it cannot register a new
        // listener after stopRemoteListener has run.
        Log.d(TAG, "Stopping to listen to remote changes")

        listenJob?.cancel()
        listenJob = null

        stopRemoteListener()
    }

    /**
     * Stops the Firestore listener and resets per-planner sync state.
     */
    private fun stopRemoteListener() {
        // currentPlannerId is reset together with the registration, so a later start for the same
        // planner registers again instead of being skipped.
        listenerRegistration?.remove()
        listenerRegistration = null
        currentPlannerId = null
    }

    /**
     * Writes the given events into Realm.
     */
    private fun writeEvents(events: List<Event>?) {
        // Null means no snapshot has arrived yet; returning here opens no Realm instance.
        if (events == null) return

        // Each event type is converted to its own Realm class through that class's constructor.
        val homeworks = events.filterIsInstance<Homework>().map(::HomeworkRealm)
        val exams = events.filterIsInstance<Exam>().map(::ExamRealm)
        val reminders = events.filterIsInstance<Reminder>().map(::ReminderRealm)

        // use closes the Realm instance afterwards, and executeTransaction commits when the block
        // returns normally.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { transactionRealm ->
                insertAllIntoRealm(homeworks, exams, reminders, transactionRealm)
            }
        }
    }

    /** Inserts all event lists into Realm within the given transaction. */
    private fun insertAllIntoRealm(
        homeworks: List<HomeworkRealm>,
        exams: List<ExamRealm>,
        reminders: List<ReminderRealm>,
        realm: Realm,
    ) {
        // Exceptions are caught inside the transaction, so the block returns normally and the
        // inserts that finished before a failure are still committed. For example, homeworks are
        // kept if the exam insert throws.
        try {
            realm.insertOrUpdate(homeworks)
            realm.insertOrUpdate(exams)
            realm.insertOrUpdate(reminders)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to insert events", e)
        }
    }

    // ==================== Firestore Parsing ====================

    /**
     * Parsed event with its planner ID and optional subject ID.
     */
    private data class EventWithPlannerId(
        val event: Event,
        val plannerId: String,
        val subjectId: String?,
    ) {
        /**
         * Resolves this event's relationships by assigning the correct planner
         * and subject objects from the provided maps. Returns null if the planner
         * cannot be found (event should be skipped).
         */
        fun resolve(
            plannersById: Map<String, Planner>,
            subjectsById: Map<String, Subject>,
        ): Event? {
            // A planner missing from the map yields null, which mapNotNull in syncedEventsFlow
            // turns into a dropped event.
            val planner = plannersById[plannerId] ?: return null
            // The parsed event is changed in place. Each re-run of the combine, such as after a
            // subject update, reassigns planner and subject on the same instances held in
            // syncedEventSnapshots.
            event.planner = planner

            when (event) {
                is Homework -> event.subject = subjectId?.let { subjectsById[it] }
                is Exam -> event.subject = subjectId?.let { subjectsById[it] }
                is Reminder -> { /* no subject */ }
            }

            return event
        }
    }

    /**
     * Parses a Firestore [DocumentSnapshot] into an [EventWithPlannerId],
     * extracting the event and its parent planner ID.
     *
     * Event type is determined by the "eventKind" field in the document.
     */
    private fun parseEventDocument(doc: DocumentSnapshot): EventWithPlannerId? {
        // The planner id is read from the document path: the parent of the document is the events
        // collection and that collection's parent is the planner document. For
        // syncedPlanners/P1/events/E1 this gives P1.
        val plannerId = doc.reference.parent.parent?.id ?: return null

        return try {
            // A missing or unknown eventKind gives a null event, and a null fromSnapshot result
            // fails its !!. Either way a NullPointerException is thrown, caught below, logged, and
            // the document becomes null.
            val event = when (doc.getString("eventKind")) {
                "homework" -> FirestoreHomework.fromSnapshot(doc)!!.toEvent()
                "exam" -> FirestoreExam.fromSnapshot(doc)!!.toEvent()
                "reminder" -> FirestoreReminder.fromSnapshot(doc)!!.toEvent()
                else -> null
            }
            EventWithPlannerId(
                event = event!!,
                plannerId = plannerId,
                subjectId = doc.getString("subjectId"),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing event from document", e)
            null
        }
    }

    /**
     * LOCAL returns the DAO events even while sync is on; any other value, including null, returns
     * the active source. toList copies the list but not the events in it.
     */
    fun getEventsSnapshot(syncSource: SyncSource?): List<Event> =
        when (syncSource) {
            SyncSource.LOCAL -> localEventsFlow.value.toList()
            else -> eventsFlow.value.toList()
        }

    /**
     * Both bounds are inclusive, and a null bound leaves that side open. The planner filter runs
     * after the date filter.
     */
    fun getEventsInRange(
        plannerId: String,
        start: LocalDate?,
        end: LocalDate?,
        syncSource: SyncSource?,
    ): List<Event> =
        getEventsSnapshot(syncSource).let { events ->
            (if (start != null && end != null) {
                events.filter { it.date in start..end }
            } else if (start != null) {
                events.filter { it.date >= start }
            } else if (end != null) {
                events.filter { it.date <= end }
            } else {
                events
            }).filter { it.planner?.id == plannerId }
        }

    /**
     * Matches the exact date only. Events whose planner is null never match.
     */
    fun getEventsForDate(
        plannerId: String,
        date: LocalDate,
        syncSource: SyncSource? = null,
    ): List<Event> =
        getEventsSnapshot(syncSource).filter { it.date == date && it.planner?.id == plannerId }

    /**
     * Returns the first match in list order. For local data that order is homework, then exams,
     * then reminders, as concatenated in localEventsFlow.
     */
    fun getEvent(
        plannerId: String,
        eventId: String,
        syncSource: SyncSource? = null,
    ): Event? =
        getEventsSnapshot(syncSource).firstOrNull { it.planner?.id == plannerId && it.id == eventId }

    fun getEventsForPlanner(plannerId: String, syncSource: SyncSource? = null): List<Event> =
        getEventsSnapshot(syncSource).filter { it.planner?.id == plannerId }

    /**
     * The filter runs again on every eventsFlow emission, so the LiveData follows switches between
     * the local and synced sources.
     */
    fun observePlannerEvents(plannerId: String): LiveData<List<Event>> =
        eventsFlow.map { events -> events.filter { it.planner?.id == plannerId } }.asLiveData()

    /**
     * Only homework and exams carry a subject here, so reminders never match.
     */
    fun observeSubjectEvents(
        subjectId: String,
        start: LocalDate,
        end: LocalDate,
    ): LiveData<List<Event>> =
        eventsFlow.map { events ->
            events.filter { event ->
                val eventSubject = when (event) {
                    is Homework -> event.subject
                    is Exam -> event.subject
                    else -> null
                }
                // The date range is inclusive at both ends.
                event.date in start..end && eventSubject?.id == subjectId
            }
        }.asLiveData()

    /**
     * Emits null when the event is absent from the current source, for example after it is deleted
     * or while the synced list is still empty.
     */
    fun observeEvent(plannerId: String, eventId: String): LiveData<Event?> =
        eventsFlow.map { events ->
            events.firstOrNull { it.planner?.id == plannerId && it.id == eventId }
        }.asLiveData()

    /**
     * Observes events in a date range for a specific planner.
     * Returns a [LiveData] that emits filtered events.
     */
    fun observeEventsInRange(
        plannerId: String,
        from: LocalDate?,
        until: LocalDate?,
    ): LiveData<List<Event>> =
        eventsFlow.map { events -> events.filter { it.planner?.id == plannerId } }.let { planned ->
            when {
                // Filters by planner first, then adds one date filter chosen by which bounds are
                // given; with no bounds the planner filter alone is used.
                from != null && until != null -> planned.map { events -> events.filter { it.date in from..until } }
                from != null -> planned.map { events -> events.filter { it.date >= from } }
                until != null -> planned.map { events -> events.filter { it.date <= until } }
                else -> planned
            }
        }.asLiveData()

    /**
     * syncState.value is read once at call time, and that value alone decides between Firestore
     * and the DAO.
     */
    suspend fun createEvent(event: Event): String? {
        val docId = if (syncState.value) {
            createEventInFirestore(event)
        } else {
            insertEventLocally(event)
        }
        // Runs whether or not the write succeeded.
        scheduleOneTimeSync()
        return docId
    }

    suspend fun rescheduleEvent(event: Event, newDate: LocalDateTime): Event? {
        // Only homework and reminders can be rescheduled; an exam yields null from either branch.
        val updated = if (syncState.value) {
            rescheduleEventInFirestore(event, newDate)
        } else {
            rescheduleEventLocally(event, newDate)
        }
        scheduleOneTimeSync()
        return updated
    }

    /**
     * The result comes from the chosen path: true from Firestore once the write is queued, or from
     * the DAO when at least one row is updated.
     */
    suspend fun saveEvent(event: Event): Boolean {
        val result = if (syncState.value) {
            updateEventInFirestore(event)
        } else {
            updateEventLocally(event)
        }
        scheduleOneTimeSync()
        return result
    }

    /**
     * A null planner makes the Firestore path return false without contacting Firestore.
     */
    suspend fun deleteEvent(event: Event): Boolean {
        val result = if (syncState.value) {
            deleteEventInFirestore(event)
        } else {
            deleteEventLocally(event)
        }
        scheduleOneTimeSync()
        return result
    }

    /**
     * Adds a metadata item to an event.
     */
    suspend fun addEventItem(
        plannerId: String,
        eventId: String,
        item: Metadata,
    ): Boolean {
        // Uses the active source. The event object is shared with the list held by the flows,
        // because toList copies only the list, so the metadata change below is visible there
        // before saveEvent runs.
        val event = getEvent(plannerId, eventId) ?: return false
        // An equal item is removed and then appended, so it appears once and moves to the end. For
        // example, adding a to [a, b] gives [b, a].
        event.metadata = event.metadata.orEmpty().filter { it != item }.toMutableList().let {
            it.add(item)
            it.toList()
        }

        return saveEvent(event)
    }

    /**
     * Removes a metadata item from an event.
     */
    suspend fun removeEventItem(
        plannerId: String,
        eventId: String,
        item: Metadata,
    ): Boolean {
        val event = getEvent(plannerId, eventId) ?: return false
        // Null metadata stays null; otherwise every item equal to item is removed.
        event.metadata = event.metadata?.filter { it != item }

        return saveEvent(event)
    }

    /**
     * Saves multiple events.
     * In Firestore mode, uses batch writes in chunks of 400.
     */
    suspend fun saveEvents(events: List<Event>, waitForSync: Boolean = true): List<String> {
        // Returns the ids that were written: document ids in Firestore mode, or the non-null DAO
        // insert results locally.
        val docIds = if (syncState.value) {
            saveEventsInFirestore(events, waitForSync)
        } else {
            saveEventsLocally(events)
        }
        scheduleOneTimeSync()
        return docIds
    }

    /**
     * Deletes the events with the given ids from every local DAO.
     */
    private suspend fun deleteEventsLocally(ids: List<String>) {
        // The same id list goes to all three DAOs because a removed document id does not say which
        // event type it held.
        homeworkDao.deleteHomeworks(ids)
        examDao.deleteExams(ids)
        reminderDao.deleteByIds(ids)
    }

    /**
     * Updates an event locally via the matching DAO.
     */
    private suspend fun updateEventLocally(event: Event): Boolean =
        when (event) {
            is Homework -> homeworkDao.updateHomework(event) > 0
            is Exam -> examDao.updateExam(event) > 0
            is Reminder -> reminderDao.updateReminder(event) > 0
        }

    /**
     * Writes multiple events to Firestore using batch writes.
     */
    private suspend fun saveEventsInFirestore(
        events: List<Event>,
        waitForSync: Boolean,
    ): List<String> {
        // Events with no planner are skipped and produce no id.
        val refsWithData = events.mapNotNull { event ->
            val plannerId = event.planner?.id ?: return@mapNotNull null
            val ref = firestore
                .collection(PLANNERS_COLLECTION)
                .document(plannerId)
                .collection(EVENTS_COLLECTION)
                .document(event.id)
            // The document is keyed by event.id, so set replaces any existing document with that
            // id.
            val data = when (event) {
                is Homework -> FirestoreHomework(event).toMap()
                is Exam -> FirestoreExam(event).toMap()
                is Reminder -> FirestoreReminder(event).toMap()
            }
            ref to data
        }

        val docIds = mutableListOf<String>()
        // For example, 950 events form chunks of 400, 400 and 150, which means three batches.
        for (chunk in refsWithData.chunked(BATCH_WRITE_SIZE)) {
            val batch = firestore.batch()
            for ((ref, data) in chunk) {
                batch.set(ref, data)
            }
            if (!waitForSync) {
                // Without waiting, the commit is started and the chunk's ids are reported whatever
                // the outcome.
                batch.commit()
            } else {
                try {
                    batch.commit().await()
                } catch (e: Exception) {
                    Log.e(TAG, "Error inserting events to Firestore", e)
                    // A failed chunk adds no ids and the loop goes on. If the second of those
                    // three chunks fails, 550 ids are returned.
                    continue
                }
            }
            docIds += chunk.map { it.first.id }
        }
        return docIds
    }

    /**
     * Saves multiple events to local storage, grouped by entity type.
     */
    private suspend fun saveEventsLocally(events: List<Event>): List<String> =
        events.mapNotNull { event ->
            when (event) {
                is Homework -> homeworkDao.insertHomework(event)
                is Exam -> examDao.insertExam(event)
                is Reminder -> reminderDao.insertReminder(event)
            }
        }

    /**
     * Creates an event in Firestore.
     */
    private fun createEventInFirestore(event: Event): String? {
        // Without a planner there is no collection path, so nothing is written and null is
        // returned.
        val plannerId = event.planner?.id ?: return null

        try {
            // A fresh document id is generated here instead of using event.id, and it is the value
            // returned.
            val docId = CollectionDocumentId.getDocumentId()
            val ref = firestore
                .collection(PLANNERS_COLLECTION)
                .document(plannerId)
                .collection(EVENTS_COLLECTION)
                .document(docId)
            // The set task is not awaited, so the id is returned once the write is queued; only
            // exceptions thrown synchronously reach the catch.
            when (event) {
                is Homework -> ref.set(FirestoreHomework(event).toMap())
                is Exam -> ref.set(FirestoreExam(event).toMap())
                is Reminder -> ref.set(FirestoreReminder(event).toMap())
            }
            return docId
        } catch (e: Exception) {
            Log.e(TAG, "Error inserting event to Firestore", e)
        }
        return null
    }

    /**
     * Updates an existing event in Firestore.
     */
    private fun updateEventInFirestore(event: Event): Boolean {
        // Returns true once set is queued; the write's later result is not checked.
        val plannerId = event.planner?.id ?: return false
        try {
            val ref = firestore
                .collection(PLANNERS_COLLECTION)
                .document(plannerId)
                .collection(EVENTS_COLLECTION)
                .document(event.id)
            when (event) {
                is Homework -> ref.set(FirestoreHomework(event).toMap())
                is Exam -> ref.set(FirestoreExam(event).toMap())
                is Reminder -> ref.set(FirestoreReminder(event).toMap())
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error updating event in Firestore", e)
        }
        return false
    }

    /**
     * Deletes an event from Firestore.
     */
    private fun deleteEventInFirestore(event: Event): Boolean {
        // Returns true once delete is queued; the outcome of the delete task is not checked.
        val plannerId = event.planner?.id ?: return false

        try {
            val ref = firestore
                .collection(PLANNERS_COLLECTION)
                .document(plannerId)
                .collection(EVENTS_COLLECTION)
                .document(event.id)
            ref.delete()
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting event in Firestore", e)
        }
        return false
    }

    /**
     * Reschedules an event in Firestore, updating its date.
     */
    private fun rescheduleEventInFirestore(event: Event, newDate: LocalDateTime): Event? {
        // The event is rebuilt from the rescheduled DTO, so the returned Event carries the new
        // date even though the argument is not changed here.
        val plannerId = event.planner?.id ?: return null
        try {
            val ref = firestore
                .collection(PLANNERS_COLLECTION)
                .document(plannerId)
                .collection(EVENTS_COLLECTION)
                .document(event.id)
            // Exams fall into else and return null without writing.
            val updated: Event? = when (event) {
                is Homework -> {
                    val dto = FirestoreHomework(event)
                    dto.reschedule(newDate)
                    ref.set(dto.toMap())
                    dto.toEvent()
                }
                is Reminder -> {
                    val dto = FirestoreReminder(event)
                    dto.reschedule(newDate)
                    ref.set(dto.toMap())
                    dto.toEvent()
                }
                else -> null
            }
            return updated
        } catch (e: Exception) {
            Log.e(TAG, "Error updating event in Firestore", e)
        }
        return null
    }

    /**
     * Reschedules an event locally using the appropriate DAO update methods.
     */
    private suspend fun rescheduleEventLocally(event: Event, newDate: LocalDateTime): Event? =
        when (event) {
            is Homework -> homeworkDao.updateHomeworkDate(event, newDate)
            is Reminder -> reminderDao.updateReminderDate(event, newDate)
            else -> null
        }

    /**
     * Deletes an event locally via the matching DAO.
     */
    private suspend fun deleteEventLocally(event: Event): Boolean =
        when (event) {
            is Homework -> homeworkDao.deleteHomework(event)
            is Exam -> examDao.deleteExam(event)
            is Reminder -> reminderDao.deleteReminder(event)
        }

    /**
     * Inserts an event into the appropriate DAO.
     *
     * @return The new entity ID, or null if insertion was aborted.
     */
    private suspend fun insertEventLocally(event: Event): String? =
        when (event) {
            is Homework -> homeworkDao.insertHomework(event)
            is Exam -> examDao.insertExam(event)
            is Reminder -> reminderDao.insertReminder(event)
        }

    /**
     * Firestore documents live at syncedPlanners/{plannerId}/events/{eventId}, and the listener
     * and every write build the same path from these names.
     */
    companion object {
        private const val TAG = "EventRepository"
        private const val PLANNERS_COLLECTION = "syncedPlanners"
        private const val EVENTS_COLLECTION = "events"

        /** Maximum number of operations per Firestore batch write. */
        private const val BATCH_WRITE_SIZE = 400
    }
}
