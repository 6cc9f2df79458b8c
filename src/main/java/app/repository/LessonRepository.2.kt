package app.repository

import android.content.Context
import android.util.Log
import com.google.firebase.firestore.ListenerRegistration
import zalbevik.android.gradehelper.realm.LessonOccurrence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps two Firestore listeners on one synced planner, "lessons" and "lessonOccurrences", and
 * publishes each snapshot as a StateFlow list.
 */
class LessonRepository (
    context: Context,
    externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) : BaseRepository(context, externalScope) {

    // MutableStateFlow for UI state (lesson occurrences)
    private val remoteLessonsState = MutableStateFlow<List<LessonOccurrence>>(emptyList())
    val remoteLessons: StateFlow<List<LessonOccurrence>> get() = remoteLessonsState

    /**
     * Parsed "lessons" documents; any document that parseLessonWithIdsOf cannot parse is dropped.
     */
    private val timetableIdState = MutableStateFlow<List<LessonWithIds>>(emptyList())
    val timetableIdFlow: StateFlow<List<LessonWithIds>> get() = timetableIdState

    // Firestore listeners
    private var activeTimetableId: String? = null
    private var timetableListener: ListenerRegistration? = null
    private var lessonsListener: ListenerRegistration? = null

    /**
     * Same flow as timetableIdFlow under another name.
     */
    val timetableId: StateFlow<List<LessonWithIds>> get() = timetableIdFlow

    /**
     * Also nulls activeTimetableId, so the next setPlannerId registers even for the same id.
     */
    fun clearState() {
        Log.d("LessonRepository", "Clearing remoteLessons StateFlow")
        clearListeners()
        remoteLessonsState.value = emptyList()
        timetableIdState.value = emptyList()
        activeTimetableId = null
    }

    /**
     * Can be called repeatedly; the null checks make a second call do nothing.
     */
    fun clearListeners() {
        Log.d("LessonRepository", "Removing Firestore listeners for timetableId: $activeTimetableId")
        timetableListener?.remove()
        timetableListener = null
        lessonsListener?.remove()
        lessonsListener = null
    }

    fun removePlannerListener() = clearListeners()

    fun setPlannerId(plannerId: String) {
        externalScope.launch {
            // Quick return if we're already listening to this planner
            if (plannerId == activeTimetableId) return@launch

            // Old listeners go first so the previous planner's snapshots stop writing into the
            // flows.
            clearListeners()

            // A blank id only detaches; the flows keep their last lists until clearState.
            if (plannerId.isBlank()) return@launch

            delay(100)
            // Each query is limited to 1000 documents, so anything beyond that never reaches the
            // flows.
            Log.d("LessonRepository", "Starting listener registration for plannerId: $plannerId")

            // Listen to lessons collection
            timetableListener = firestore.collection("syncedPlanners")
                .document(plannerId)
                .collection("lessons")
                .limit(1000)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        Log.e("LessonRepository", "Error listening to lesson collection", error)
                        // Resetting the id keeps a later setPlannerId with the same id from
                        // hitting the early return.
                        activeTimetableId = null
                        return@addSnapshotListener
                    }

                    // A null snapshot without an error leaves the previous list in place.
                    if (snapshot == null) return@addSnapshotListener

                    // Update the StateFlow
                    timetableIdState.value = snapshot.documents.mapNotNull { doc ->
                        parseLessonWithIdsOf(doc)
                    }

                    // Every snapshot enqueues a new one-time work request, so bursts of changes
                    // queue several.
                    externalScope.launch {
                        // Reschedule lesson notifications
                        scheduleOneTimeSync()
                    }

                }

            // Listen to lessonOccurrences collection
            lessonsListener = firestore.collection("syncedPlanners")
                .document(plannerId)
                .collection("lessonOccurrences")
                .limit(1000)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        Log.e("LessonRepository", "Error listening to lesson occurrence collection", error)
                        activeTimetableId = null
                        return@addSnapshotListener
                    }

                    if (snapshot == null) return@addSnapshotListener

                    // Update the StateFlow
                    remoteLessonsState.value = snapshot.documents.mapNotNull { doc ->
                        parseLessonOccurrenceOf(doc)
                    }

                    // Same rescheduling as for lessons, but the enqueue call runs on the main
                    // dispatcher.
                    externalScope.launch {
                        withContext(Dispatchers.Main) {
                            // Reschedule lesson notifications
                            scheduleOneTimeSync()
                        }
                    }
                }
        }
    }

}
