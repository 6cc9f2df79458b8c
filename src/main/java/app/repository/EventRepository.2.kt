package app.repository

import android.util.Log
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Exam
import zalbevik.android.gradehelper.realm.Homework
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EventRepository {

    /** All events joined with their planners and subjects; null until every source has loaded. */
    fun allEvents(subjectRepository: SubjectRepository, plannerRepository: PlannerRepository): Flow<List<Event>?> {

        return combine(
            remoteEvents,
            plannerRepository.allPlanners(),
            subjectRepository.allSubjects()
        ) { entities, planners, subjects ->
            val plannerMap = planners?.associateBy { it.id } ?: return@combine null
            // Subjects are matched by name; with duplicate names, associateBy keeps the last one.
            val subjectNameMap = subjects?.associateBy { it.name } ?: return@combine null
            entities?.mapNotNull { it.toEvent(plannerMap, subjectNameMap) }
        }

    }

    fun eventsInRange(
        subjectRepository: SubjectRepository,
        plannerRepository: PlannerRepository,
        start: LocalDate,
        end: LocalDate,
        subjectName: String
    ): Flow<List<Event>> {
        return allEvents(
            subjectRepository,
            plannerRepository
        ).filterNotNull().map { events ->
            events.filter { it.date in start..end }
                .filter {
                    // Only homework and exams carry a subject; other events never match.
                    when (it) {
                        is Homework -> it.subject?.name == subjectName
                        is Exam -> it.subject?.name == subjectName
                        else -> false
                    }
                }
        }
    }

    /** Listens to the remote events of the planner while syncing is enabled and a planner id is set. */
    fun observeSyncedPlanner(
        syncEnabledFlow: Flow<Boolean>,
        userIdFlow: Flow<String>,
        syncStatusFlow: Flow<*>,
        plannerIdFlow: Flow<String>
    ) {
        scope.launch {
            // User id and sync status are ignored but still re-trigger the check; nothing emits
            // until all four flows have emitted once.
            combine(syncEnabledFlow, userIdFlow, syncStatusFlow, plannerIdFlow) { isSyncEnabled, _, _, plannerId ->
                if (isSyncEnabled && plannerId.isNotBlank()) plannerId else null
            }.collect { plannerId ->
                if (plannerId != null) {
                    startListening(plannerId)
                } else {
                    stopListening()
                }
            }
        }
    }

    private fun startListening(plannerId: String) {
        scope.launch {
            // Repeated emissions for the same planner, such as a user id or sync status change,
            // keep the existing listener instead of re-registering it.
            if (plannerId == currentPlannerId) {
                return@launch
            }
            // The old listener is removed first so at most one planner's events feed remoteEvents.
            stopListening()
            if (plannerId.isBlank()) {
                return@launch
            }
            delay(100L)
            Log.d("EventRepository", "Starting listener registration for plannerId: $plannerId")
            listenerRegistration = firestore.collection("syncedPlanners").document(plannerId)
                .collection("events").limit(5000L)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        // On error, remoteEvents keeps its last value.
                        Log.e("EventRepository", "Error listening to event collection", error)
                        return@addSnapshotListener
                    }
                    if (snapshot != null) {
                        // Each snapshot replaces the whole list; documents that parseEvent rejects
                        // are dropped.
                        remoteEvents.value = snapshot.documents.mapNotNull { parseEvent(it) }
                        scope.launch {
                            withContext(Dispatchers.Main) {
                                applyEventChanges(toEventChanges(snapshot.documentChanges))
                            }
                        }
                    }
                }
            currentPlannerId = plannerId
        }
    }

}
