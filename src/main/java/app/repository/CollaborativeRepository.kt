/*
 * Keeps live copies of the signed-in user's shared timetables, their lessons and their lesson
 * occurrences from Firestore, and wraps the Cloud Functions calls that manage members and
 * invitations. Data flows one way: auth state sets userIdState, which opens a timetables snapshot
 * listener; its results fill timetablesState, whose ids open the lesson and occurrence listeners
 * that fill lessonsState and occurrencesState, which are then joined into lessonsWithOccurrences.
 * Each stage removes the listeners of the stage below before opening new ones, and the lesson and
 * occurrence handles are swapped under listenerLock. The suspend methods are one-shot reads and
 * writes, and most callable wrappers report failure as a nullable ApiError.
 */
package app.repository

import android.util.Log
import api.errors.ApiError
import api.model.CollaborativeMember
import api.model.Invitation
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLesson
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLessonOccurrence
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeSubject
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import util.ext.combineStateIn
import util.ext.mapStateIn

/**
 * externalScope hosts the collectors started in init and the eagerly shared flows; the default
 * uses a SupervisorJob, so one failing child does not cancel the others.
 */
class CollaborativeRepository(
    private val externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) {
    /**
     * Replaced only by observeUser's collector each time the user id changes.
     */
    private var timetablesListener: ListenerRegistration? = null
    /**
     * The lessons and occurrences handles are always removed and reopened together, from
     * observeTimetableIds and refreshTimetablesDelayed.
     */
    private var lessonsListener: ListenerRegistration? = null
    private var occurrencesListener: ListenerRegistration? = null
    /**
     * Serializes the remove-then-reopen of the lesson and occurrence listeners, so a delayed
     * refresh and a timetable change cannot interleave and leave a listener open with no handle.
     */
    private val listenerLock = Any()

    /**
     * Null while signed out or before auth has reported a user.
     */
    private val userIdState = MutableStateFlow<String?>(null)
    /**
     * Null means no timetable snapshot has arrived yet; an empty list means signed out or no
     * matching timetables, so callers can tell "not loaded" from "none".
     */
    private val timetablesState = MutableStateFlow<List<CollaborativeTimetable>?>(null)
    private val lessonsState = MutableStateFlow<List<CollaborativeLesson>>(emptyList())
    private val occurrencesState = MutableStateFlow<List<CollaborativeLessonOccurrence>>(emptyList())
    /**
     * Regrouped on every occurrences change so each lesson finds its occurrences with one map
     * lookup; e.g. occurrences with lessonIds a, a, b become {a: [o1, o2], b: [o3]}.
     */
    private val occurrencesByLessonId = occurrencesState
        .mapStateIn(externalScope) { occurrences ->
            occurrences.groupBy { it.lessonId }
        }

    /**
     * The properties above are initialized before this block runs, so the collectors launched here
     * write into flows that already exist.
     */
    init {
        observeAuth()
        observeUser()
        observeTimetableIds()
    }

    /**
     * Exposes the mutable flows under read-only types.
     */
    val occurrences: StateFlow<List<CollaborativeLessonOccurrence>>
        get() = occurrencesState

    val timetables: StateFlow<List<CollaborativeTimetable>?>
        get() = timetablesState

    /**
     * Built once and started eagerly in externalScope; every reader shares it.
     */
    val lessonsWithOccurrences =
        lessonsState.combineStateIn(occurrencesByLessonId,
            externalScope, SharingStarted.Eagerly) { lessons, occurrencesByLessonId ->
                lessons.map { lesson ->
                    val lessonWithOccurrences = CollaborativeLesson(lesson)
                    // setOccurrences is called on a new CollaborativeLesson built from the stored
                    // lesson, not on the stored one; a lesson with no occurrences gets null from
                    // the lookup, unlike getLesson, which passes an empty list.
                    lessonWithOccurrences.setOccurrences(occurrencesByLessonId[lesson.id])
                    lessonWithOccurrences
                }
            }

    /**
     * Collection-group query over every collaborativeLessons subcollection, narrowed to the
     * current timetable ids through each lesson's timetableId field.
     */
    private fun listenToLessons(timetableIds: List<String>): ListenerRegistration {
        return Firebase.firestore
            .collectionGroup("collaborativeLessons")
            .whereIn("timetableId", timetableIds)
            .addSnapshotListener { value, error ->
                if (error != null) {
                    Log.e(TAG, "Error getting collaborative lessons", error)
                    // lessonsState keeps its last value; the delayed refresh reopens both
                    // listeners.
                    refreshTimetablesDelayed()
                    return@addSnapshotListener
                }

                // A null snapshot yields an empty list, and a document that fails to parse is
                // logged and dropped instead of failing the whole snapshot.
                val lessons = value?.documents?.mapNotNull { document ->
                    try {
                        // The owning timetable is found by the lesson document's grandparent id;
                        // if timetablesState is still null or no timetable matches, the exception
                        // is caught and that lesson is dropped.
                        val timetable = timetablesState.value!!.first {
                            it.id == document.reference.parent.parent?.id!!
                        }
                        CollaborativeLesson.fromFirestore(document.id, timetable, document.data!!)
                    } catch (e: Exception) {
                        Log.e(TAG, "Deserialization of document failed. ID: " + document.id, e)
                        null
                    }
                }
                lessonsState.value = lessons ?: emptyList()
            }
    }

    private fun listenToOccurrences(timetableIds: List<String>): ListenerRegistration {
        return Firebase.firestore
            .collectionGroup("collaborativeLessonOccurrences")
            .whereIn("timetableId", timetableIds)
            .addSnapshotListener { value, error ->
                if (error != null) {
                    Log.e(TAG, "Error getting collaborative lesson occurrences", error)
                    refreshTimetablesDelayed()
                    return@addSnapshotListener
                }

                val occurrences = value?.documents?.mapNotNull { document ->
                    try {
                        // Occurrences sit in a subcollection under their lesson document, which
                        // sits under its timetable document:
                        // collaborativeTimetables/{timetableId}/collaborativeLessons/{lessonId}/...
                        val timetableId = document.reference.parent.parent?.parent?.parent?.id!!
                        CollaborativeLessonOccurrence.fromFirestore(document.id, timetableId, document.data!!)
                    } catch (e: Exception) {
                        Log.e(TAG, "Deserialization of document failed. ID: " + document.id, e)
                        null
                    }
                }
                // The whole list is replaced per snapshot, which regroups occurrencesByLessonId.
                occurrencesState.value = occurrences ?: emptyList()
            }
    }

    /**
     * Matches timetables whose roles.{userId}.role is one of ROLES; FieldPath.of keeps the user id
     * as a single path segment even if it contains dots, e.g. "u1" gives roles → u1 → role.
     */
    private fun openTimetablesListener(userId: String): ListenerRegistration {
        val rolesPath = FieldPath.of("roles", userId, "role")
        return Firebase.firestore
            .collection("collaborativeTimetables")
            .whereIn(rolesPath, ROLES)
            .addSnapshotListener { value, error ->
                if (error != null) {
                    Log.e(TAG, "Error getting collaborative timetables", error)
                    // Unlike the lesson and occurrence listeners, an error here schedules no
                    // refresh; timetablesState keeps its previous value.
                    return@addSnapshotListener
                }
                val timetables = value?.documents?.mapNotNull { document ->
                    try {
                        CollaborativeTimetable.fromFirestore(document.id, document.data!!)
                    } catch (e: Exception) {
                        Log.e(TAG, "Deserialization of document failed. ID: " + document.id, e)
                        null
                    }
                }
                // A new list here drives observeTimetableIds, which reopens the lesson and
                // occurrence listeners for the new ids.
                timetablesState.value = timetables ?: emptyList()
            }
    }

    /**
     * Called after a lesson or occurrence listener error. After a 1 s wait it removes and reopens
     * both listeners for the current timetables. (Writing equal copies back to timetablesState
     * would not emit, so the reopening is done here.)
     */
    private fun refreshTimetablesDelayed() {
        // Launched in its own Main-dispatcher scope rather than externalScope, so cancelling
        // externalScope does not cancel a pending refresh.
        CoroutineScope(Dispatchers.Main).launch {
            delay(1000)
            synchronized(listenerLock) {
                val timetableIds = timetablesState.value.orEmpty().map { it.id }
                // Without known timetables there is nothing to reopen.
                if (timetableIds.isEmpty()) return@launch
                lessonsListener?.remove()
                occurrencesListener?.remove()
                lessonsListener = listenToLessons(timetableIds)
                occurrencesListener = listenToOccurrences(timetableIds)
            }
        }
    }

    private fun observeAuth() {
        Firebase.auth.addAuthStateListener {
            handleAuthChange(it)
        }
    }

    /**
     * userIdState is a StateFlow, so a repeat of the same uid does not emit and does not reopen
     * the timetables listener; sign-out stores null.
     */
    private fun handleAuthChange(auth: FirebaseAuth) {
        userIdState.value = auth.currentUser?.uid
    }

    /**
     * map does not drop repeated id lists, so any new timetables list, even one where only a
     * timetable's content changed, removes and reopens both listeners.
     */
    private fun observeTimetableIds() {
        externalScope.launch {
            timetablesState
                .map { timetables ->
                    val safeTimetables = timetables ?: emptyList()
                    safeTimetables.map { it.id }
                }
                .collect { timetableIds ->
                    synchronized(listenerLock) {
                        lessonsListener?.remove()
                        occurrencesListener?.remove()
                        // Clearing here removes lessons and occurrences from timetables the user
                        // no longer sees, e.g. after sign-out.
                        if (timetableIds.isEmpty()) {
                            lessonsState.value = emptyList()
                            occurrencesState.value = emptyList()
                            return@collect
                        }
                        lessonsListener = listenToLessons(timetableIds)
                        occurrencesListener = listenToOccurrences(timetableIds)
                    }
                }
        }
    }

    /**
     * The timetables listener is swapped outside listenerLock; sign-out stores an empty list
     * rather than null, which in turn clears lessons and occurrences through observeTimetableIds.
     */
    private fun observeUser() {
        externalScope.launch {
            userIdState.collect { userId ->
                timetablesListener?.remove()
                if (userId == null) {
                    timetablesState.value = emptyList()
                    return@collect
                }
                timetablesListener = openTimetablesListener(userId)
            }
        }
    }

    /**
     * Linear scan of the latest snapshot; returns null when the id is absent or nothing has
     * loaded.
     */
    fun getOccurrence(occurrenceId: String): CollaborativeLessonOccurrence? {
        return occurrencesState.value.firstOrNull { it.id == occurrenceId }
    }

    /**
     * Computes on demand the same joined lesson that lessonsWithOccurrences holds, scanning all
     * occurrences for this lesson id; no matches give an empty list.
     */
    fun getLesson(lessonId: String): CollaborativeLesson? {
        val lesson = lessonsState.value.firstOrNull { it.id == lessonId } ?: return null
        val lessonWithOccurrences = CollaborativeLesson(lesson)
        val lessonOccurrences = occurrencesState.value.filter { it.lessonId == lesson.id }
        lessonWithOccurrences.setOccurrences(lessonOccurrences)
        return lessonWithOccurrences
    }

    /**
     * Reads only the local Firestore cache, so the result reflects what the snapshot listeners
     * have already cached; signed-out users, a failed read or a failed mapping all yield an empty
     * list.
     */
    suspend fun fetchUserTimetables(): List<CollaborativeTimetable> {
        val userId = Firebase.auth.currentUser?.uid ?: return emptyList()
        val rolesPath = FieldPath.of("roles", userId, "role")
        // The return inside the catch leaves the function, so the let block runs only on a
        // successful read.
        return try {
            Firebase.firestore.collection("collaborativeTimetables")
                .whereIn(rolesPath, ROLES)
                .get(Source.CACHE)
                .await()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting collaborative timetables", e)
            return emptyList()
        }.let { snapshot ->
            try {
                snapshot.documents.mapNotNull { document ->
                    try {
                        CollaborativeTimetable.fromFirestore(document.id, document.data!!)
                    } catch (e: Exception) {
                        Log.e(TAG, "Deserialization of document failed. ID: " + document.id, e)
                        null
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error getting collaborative timetables", e)
                emptyList()
            }
        }
    }

    /**
     * The callable's result is read as a map with "code" and "data". The error is
     * ApiError.fromCode(code) when an Int code is present, otherwise ERROR_UNKNOWN if the
     * invitation failed to parse, otherwise null. E.g. no code and a valid data map give
     * (invitation, null); no code and no data give (null, ERROR_UNKNOWN).
     */
    suspend fun fetchInvitation(inviteToken: String): CollaborativeTimetableInvitationAndErrorCode {
        val payload = mapOf("inviteToken" to inviteToken)
        val responseDto = try {
            Firebase.functions
                .getHttpsCallable("collaborative_timetable_get_invitation_v1")
                .call(payload)
                .await()
                .data
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get invitation", e)
            return CollaborativeTimetableInvitationAndErrorCode(null, ApiError.ERROR_UNKNOWN)
        }.let { it as? Map<String, Any> }
        // as? Int yields null for any non-Int value, including other numeric types.
        val errorCode = responseDto?.get("code") as? Int

        val invitation = try {
            // A null response or a missing or non-map "data" throws and is caught as a null
            // invitation; entries with non-String keys or null values are dropped before
            // Invitation.fromMap.
            val data = responseDto!!["data"] as Map<*, *>
            Invitation.fromMap(
                data.mapNotNull { (key, value) ->
                    if (key is String && value != null) key to value else null
                }.toMap()
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to deserialize invitation", e)
            null
        }

        return CollaborativeTimetableInvitationAndErrorCode(
            invitation,
            errorCode?.let { ApiError.fromCode(it) }
                ?: if (invitation == null) ApiError.ERROR_UNKNOWN else null,
        )
    }

    /**
     * Uses the cache-only read, so only timetables already cached can be found.
     */
    suspend fun findTimetable(timetableId: String): CollaborativeTimetable? {
        return fetchUserTimetables().firstOrNull { it.id == timetableId }
    }

    /**
     * Emits null before the first snapshot or when the id is not among the user's timetables, and
     * re-emits on every timetablesState change, even if this timetable is unchanged.
     */
    fun observeTimetable(timetableId: String): Flow<CollaborativeTimetable?> =
        timetablesState.map { timetables ->
            timetables?.firstOrNull { it.id == timetableId }
        }

    /**
     * The roles entry, set after toMap, makes the current user the owner, which satisfies
     * openTimetablesListener's query, so the new timetable also arrives through the live listener.
     * Returns the generated document id, or null when signed out or when the write fails.
     */
    suspend fun insertTimetable(timetable: CollaborativeTimetable): String? {
        val userId = Firebase.auth.uid ?: return null
        val data = timetable.toMap().toMutableMap().apply {
            this["roles"] = mapOf(userId to mapOf("role" to "owner"))
        }.toMap()

        return try {
            Firebase.firestore
                .collection("collaborativeTimetables")
                .add(data)
                .await()
                .id
        } catch (e: Exception) {
            Log.e(TAG, "Error inserting collaborative timetable", e)
            null
        }
    }

    /**
     * Shared pattern of the callable wrappers: a thrown call gives ERROR_UNKNOWN; otherwise the
     * result is null unless the response carries an Int code, which ApiError.fromCode maps.
     */
    suspend fun quitTimetable(timetableId: String): ApiError? {
        val payload = mapOf("timetableId" to timetableId)
        val responseDto = try {
            Firebase.functions
                .getHttpsCallable("collaborative_timetable_quit_v1")
                .call(payload)
                .await()
                .data
        } catch (e: Exception) {
            Log.e(TAG, "Failed to quit collaborative timetable", e)
            return ApiError.ERROR_UNKNOWN
        }.let { it as? Map<String, Any> }
        val errorCode = responseDto?.get("code") as? Int

        return errorCode?.let { ApiError.fromCode(it) }
    }

    /**
     * Requires a signed-in user; Firestore update writes only the given fields and fails if the
     * document does not exist, which is reported as false.
     */
    suspend fun updateTimetable(timetable: CollaborativeTimetable): Boolean {
        Firebase.auth.uid ?: return false

        return try {
            Firebase.firestore
                .collection("collaborativeTimetables")
                .document(timetable.id)
                .update(timetable.toMap())
                .await()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error updating collaborative timetable", e)
            false
        }
    }

    /**
     * Removes the subject from the timetable's subjects map, then in one atomic batch writes the
     * timetable and deletes every lesson with this subjectId in the currently observed timetables.
     * If timetables has not loaded, the !! throws and the catch returns ERROR_UNKNOWN. A timetable
     * not in the cache returns ERROR_TIMETABLE_NOT_FOUND before any write.
     */
    suspend fun deleteSubject(timetableId: String, subject: CollaborativeSubject): ApiError? {
        val timetable = findTimetable(timetableId) ?: return ApiError.ERROR_TIMETABLE_NOT_FOUND
        val timetableSubjects = timetable.subjects.toMutableMap().apply { remove(subject.id) }
        val updatedTimetable = timetable.copy(subjects = timetableSubjects)

        return try {
            val firestore = Firebase.firestore
            val timetableRef = firestore
                .collection("collaborativeTimetables")
                .document(timetableId)
            val lessonsSnapshot = firestore
                .collectionGroup("collaborativeLessons")
                .whereIn("timetableId", timetables.value!!.map {
                    it.id
                })
                .whereEqualTo("subjectId", subject.id)
                .get()
                .await()
            val batch = firestore.batch()
            batch.set(timetableRef, updatedTimetable.toMap())
            for (lessonDocument in lessonsSnapshot.documents) {
                batch.delete(lessonDocument.reference)
            }
            batch.commit().await()
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting collaborative subject", e)
            ApiError.ERROR_UNKNOWN
        }
    }

    /**
     * Same error mapping as quitTimetable.
     */
    suspend fun deleteTimetable(timetableId: String): ApiError? {
        val payload = mapOf("timetableId" to timetableId)
        val responseDto = try {
            Firebase.functions
                .getHttpsCallable("collaborative_timetable_delete_v1")
                .call(payload)
                .await()
                .data
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting collaborative timetable", e)
            return ApiError.ERROR_UNKNOWN
        }.let { it as? Map<String, Any> }

        val errorCode = responseDto?.get("code") as? Int
        return errorCode?.let { ApiError.fromCode(it) }
    }

    /**
     * An empty id list returns at once without a network call.
     */
    suspend fun fetchMembers(
        timetableId: String,
        userIds: List<String>,
    ): List<CollaborativeMember> {
        if (userIds.isEmpty()) return emptyList()
        val payload = mapOf(
            "timetableId" to timetableId,
            "listOfUid" to userIds,
        )
        val responseDto = try {
            Firebase.functions
                .getHttpsCallable("collaborative_timetable_get_members_v1")
                .call(payload)
                .await()
                .data
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get members", e)
            return emptyList()
        }

        return try {
            // Expects {"members": {uid: {"displayName": …, "email": …}}}; non-String fields are
            // dropped, so a missing or non-String name or email becomes null, and any other shape
            // mismatch returns an empty list.
            val membersData = (responseDto as Map<*, *>)["members"] as Map<*, *>
            membersData
                .mapNotNull { (key, value) ->
                    if (key is String && value != null) key to value else null
                }
                .toMap()
                .map { (uid, userData) ->
                    val userFields = (userData as Map<*, *>)
                        .mapNotNull { (key, value) ->
                            if (key is String && value is String) key to value else null
                        }
                        .toMap()
                    CollaborativeMember(
                        uid = uid,
                        displayName = userFields["displayName"],
                        email = userFields["email"],
                    )
                }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to deserialize users", e)
            emptyList()
        }
    }

    /**
     * Same error mapping as quitTimetable, with the member id sent alongside the timetable id.
     */
    suspend fun deleteMember(
        timetableId: String,
        memberId: String,
    ): ApiError? {
        val payload = mapOf(
            "timetableId" to timetableId,
            "memberId" to memberId,
        )
        val responseDto = try {
            Firebase.functions
                .getHttpsCallable("collaborative_timetable_delete_member_v1")
                .call(payload)
                .await()
                .data
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting collaborative member", e)
            return ApiError.ERROR_UNKNOWN
        }.let { it as? Map<String, Any> }

        val errorCode = responseDto?.get("code") as? Int
        return errorCode?.let { ApiError.fromCode(it) }
    }

    /**
     * Same error mapping as quitTimetable.
     */
    suspend fun acceptInvitation(
        inviteToken: String,
    ): ApiError? {
        val payload = mapOf("inviteToken" to inviteToken)
        val responseDto = try {
            Firebase.functions
                .getHttpsCallable("collaborative_timetable_accept_invitation_v1")
                .call(payload)
                .await()
                .data
        } catch (e: Exception) {
            Log.e(TAG, "Failed to accept invitation", e)
            return ApiError.ERROR_UNKNOWN
        }.let { it as? Map<String, Any> }

        val errorCode = responseDto?.get("code") as? Int
        return errorCode?.let { ApiError.fromCode(it) }
    }

    /**
     * Same error mapping as quitTimetable.
     */
    suspend fun declineInvitation(
        inviteToken: String,
    ): ApiError? {
        val payload = mapOf("inviteToken" to inviteToken)
        val responseDto = try {
            Firebase.functions
                .getHttpsCallable("collaborative_timetable_decline_invitation_v1")
                .call(payload)
                .await()
                .data
        } catch (e: Exception) {
            Log.e(TAG, "Failed to decline invitation", e)
            return ApiError.ERROR_UNKNOWN
        }.let { it as? Map<String, Any> }

        val errorCode = responseDto?.get("code") as? Int
        return errorCode?.let { ApiError.fromCode(it) }
    }

    /**
     * Returns the token only when the call succeeds and the response map holds a String
     * "inviteToken"; otherwise null.
     */
    suspend fun createInvitation(
        timetableId: String
    ): String? {
        val payload = mapOf("timetableId" to timetableId)
        val responseDto = try {
            Firebase.functions
                .getHttpsCallable("collaborative_timetable_create_invitation_v1")
                .call(payload)
                .await()
                .data
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create invitation", e)
            return null
        }

        return (responseDto as? Map<String, Any>)?.get("inviteToken") as? String
    }

    /**
     * Both fields may be set at once, e.g. a parsed invitation returned together with a server
     * error code.
     */
    data class CollaborativeTimetableInvitationAndErrorCode(
        val invitation: Invitation?,
        val errorCode: ApiError?,
    )

    companion object {
        private val TAG = CollaborativeRepository::class.simpleName
        /**
         * The roles that make a timetable visible to a user; their order does not matter to
         * whereIn.
         */
        private val ROLES = listOf("owner", "writer", "reader")
    }
}
