/*
 * Keeps one list of subjects that follows either the local DAO or a remote listener, and sends
 * writes the same way. Remote documents are parsed into subjects that still carry planner, term
 * and teacher ids. A combine with the planner snapshot, the local teachers and the terms swaps
 * those ids for objects, and localOrRemote inserts the result into Realm while sync is on. toMap
 * writes the fields that parseSubject reads back, with the target term ids turned into string
 * keys. Each write reads syncState at call time and then schedules a one-time sync.
 */
package app.repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import com.google.firebase.firestore.DocumentSnapshot
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.SubjectTarget
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.realm.Term
import java.time.LocalDateTime
import dao2.SubjectDao
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import app.planner.storage.subjectDao

/**
 * Subjects of the planners, from the local DAO or, with sync on, from
 * syncedPlanners/{plannerId}/subjects (mirrored into Realm), like the other repositories.
 */
class SubjectRepository(
    context: Context,
    private val plannerRepo: PlannerRepository,
    teacherRepo: TeacherRepository,
    termRepo: TermRepository,
    private val subjectDao: SubjectDao,
    externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : BaseRepository(context, externalScope), LessonSyncController {

    private val localSubjects: StateFlow<List<Subject>> = subjectDao.observeAll().asFlow()
        .stateIn(externalScope, SharingStarted.Eagerly, emptyList())

    // Subjects received from the remote listener, with the ids of what they refer to
    private val remoteSubjectsWithIds = MutableStateFlow<List<SubjectWithIds>?>(null)

    /**
     * combine waits until every source has emitted once, and after that any change in one of them
     * rebuilds the whole list. The result stays null until both the remote subjects and the
     * planners are present.
     */
    private val remoteSubjects: StateFlow<List<Subject>?> = combine(
        remoteSubjectsWithIds,
        plannerRepo.plannerSnapshotsState,
        teacherRepo.getLocalTeachersFlow(),
        termRepo.getTerms(),
    ) { subjectsWithIds, planners, teachers, terms ->
        if (subjectsWithIds == null || planners == null) return@combine null
        val plannersById = planners.associateBy { it.id }
        val teachersById = teachers.associateBy { it.id }
        // Subjects whose planner is not in the planner snapshot are dropped.
        subjectsWithIds.mapNotNull { it.resolve(plannersById, teachersById, terms) }
    }.stateIn(externalScope, SharingStarted.Eagerly, null)

    /** Local subjects, or the remote ones while sync is on. */
    val subjectsFlowState: StateFlow<List<Subject>> = localOrRemote(localSubjects, remoteSubjects) { realm, subjects ->
        realm.subjectDao().insertAll(subjects)
    }

    /**
     * The planner id argument is not used here; parseSubject reads it from the document's path
     * instead.
     */
    private val remoteListener = PlannerCollectionListener(plannerRepo, "subjects", { snapshot, _ ->
        remoteSubjectsWithIds.value = snapshot.documents.mapNotNull(::parseSubject)
    }, { removedIds -> subjectDao.deleteAll(removedIds) })

    override fun start() = remoteListener.start()

    override fun stop() = remoteListener.stop()

    private fun subjects(pId: String) = remoteListener.collection(pId)

    /**
     * Returns null, which drops the document, when its path has no planner or any field read
     * throws, such as a createdOn that LocalDateTime.parse rejects.
     */
    private fun parseSubject(document: DocumentSnapshot): SubjectWithIds? {
        // syncedPlanners/{plannerId}/subjects/{subjectId}
        val pId = document.reference.parent.parent?.id ?: return null
        return try {
            // The nulls leave planner, terms, teachers and targets for resolve to fill in; a
            // missing color becomes 0.
            val subject = Subject(
                document.id, null, null, null, null,
                document.getString("name"),
                document.getLong("color")?.toInt() ?: 0,
                document.getString("room"),
                document.getString("note"),
                document.getString("createdOn")?.let { LocalDateTime.parse(it) },
            )
            // as? checks only that the value is a Map, not the types of its keys and values.
            @Suppress("UNCHECKED_CAST")
            subject.extras = document.get("extras") as? Map<String, String>
            // Non-numeric term ids and non-string teacher ids are skipped. A targets key must read
            // as a number: {"12": 4.5, "x": 3} gives {12 to 4.5}.
            SubjectWithIds(
                subject,
                pId,
                (document.get("termIds") as? List<*>)?.mapNotNull { (it as? Number)?.toLong() },
                (document.get("teacherIds") as? List<*>)?.mapNotNull { it as? String },
                (document.get("targets") as? Map<*, *>)?.entries?.mapNotNull { (k, v) ->
                    val termId = k?.toString()?.toLongOrNull() ?: return@mapNotNull null
                    (v as? Number)?.let { termId to it.toDouble() }
                }?.toMap(),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing subject from document", e)
            null
        }
    }

    /** The Firestore document of a subject: its planner is the parent document. */
    internal fun toMap(subject: Subject): Map<String, Any?> = mapOf(
        "name" to subject.name,
        "color" to subject.color,
        "room" to subject.room,
        "note" to subject.note,
        "createdOn" to subject.createdOn?.toString(),
        "extras" to subject.extras,
        "termIds" to subject.terms?.map { it.id },
        "teacherIds" to subject.teachers?.map { it.id },
        "targets" to subject.targets?.entries?.associate { (termId, target) -> termId.toString() to target.value },
    )

    /**
     * Holds a parsed subject together with its raw ids until resolve can look them up.
     */
    private class SubjectWithIds(
        val subject: Subject,
        val plannerId: String,
        val termIds: List<Long>?,
        val teacherIds: List<String>?,
        val targets: Map<Long, Double>?,
    ) {
        /** Null when the planner is unknown; unknown terms and teachers are dropped. */
        fun resolve(plannersById: Map<String, zalbevik.android.gradehelper.realm.Planner>,
                    teachersById: Map<String, Teacher>, terms: List<Term>): Subject? {
            val planner = plannersById[plannerId] ?: return null
            // Only terms of this subject's planner are used. With termIds [1, 2] and only term 1
            // in the planner, terms becomes [term 1] and a target for term 2 is dropped.
            val plannerTerms = terms.filter { it.planner?.id == plannerId }.associateBy { it.id }
            // apply changes the parsed subject itself, so each re-emission of the combine
            // reassigns the same object rather than building a new one.
            return subject.apply {
                this.planner = planner
                this.terms = termIds?.mapNotNull { plannerTerms[it] }
                this.teachers = teacherIds?.mapNotNull { teachersById[it] }
                // The label is needed because inside apply a bare targets would mean the subject's
                // own field.
                this.targets = this@SubjectWithIds.targets?.mapNotNull { (termId, value) ->
                    plannerTerms[termId]?.let { termId to SubjectTarget(it, value) }
                }?.toMap()
            }
        }
    }

    fun observePlanner(plannerId: String): LiveData<List<Subject>> =
        subjectsFlowState.map { subjects -> subjects.filter { it.planner?.id == plannerId } }.asLiveData()

    /**
     * == true makes a subject with null terms count as not being in the term.
     */
    fun observePlannerTermSubjects(plannerId: String, termId: Long): LiveData<List<Subject>> =
        subjectsFlowState.map { subjects ->
            subjects.filter { subject ->
                subject.planner?.id == plannerId && subject.terms?.any { it.id == termId } == true
            }
        }.asLiveData()

    fun observeSubject(plannerId: String, subjectId: String): LiveData<Subject?> =
        subjectsFlowState.map { subjects ->
            subjects.firstOrNull { it.planner?.id == plannerId && it.id == subjectId }
        }.asLiveData()

    fun findSubjectByPlannerAndId(plannerId: String, subjectId: String): Subject? =
        subjectsFlowState.value.firstOrNull { it.planner?.id == plannerId && it.id == subjectId }

    fun getSubjectsForPlanner(plannerId: String): List<Subject> =
        subjectsFlowState.value.filter { it.planner?.id == plannerId }

    /** True when a subject of the current list already has this name. */
    fun isSubjectNameTaken(name: String): Boolean =
        subjectsFlowState.value.any { it.name == name }

    /** Inserts the subject; its id, or null when it has no planner or the write fails. */
    suspend fun saveSubject(subject: Subject): String? {
        val id = if (syncState.value) {
            // This return leaves saveSubject, so a subject without a planner yields null and no
            // sync is scheduled.
            val pId = subject.planner?.id ?: return null
            try {
                // set() uses the subject's id as the document id and writes the whole map. The
                // task it returns is not awaited, so the catch sees only exceptions from the call
                // itself.
                subjects(pId).document(subject.id).set(toMap(subject))
                subject.id
            } catch (e: Exception) {
                Log.e(TAG, "Error inserting subject to Firestore", e)
                null
            }
        } else {
            subjectDao.insert(subject)
        }
        // Scheduled after either branch, whether or not the write succeeded.
        scheduleOneTimeSync()
        return id
    }

    /** The subject screens' save of a new subject. */
    suspend fun isSubjectSynced(subject: Subject): Boolean = saveSubject(subject) != null

    suspend fun updateSubject(subject: Subject): Boolean {
        val updated = if (syncState.value) {
            val pId = subject.planner?.id ?: return false
            try {
                subjects(pId).document(subject.id).set(toMap(subject))
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error updating subject in Firestore", e)
                false
            }
        } else {
            // Saved only when the DAO reports at least one changed row.
            subjectDao.update(subject) > 0
        }
        scheduleOneTimeSync()
        return updated
    }

    suspend fun saveSubjectRemoteOrLocal(subject: Subject): Boolean = updateSubject(subject)

    /** Deletes the subject with this id (the subjects screen's delete). */
    suspend fun isSubjectSyncedRemote(subjectId: String): Boolean {
        // Matches by id across all planners in the current list. An id not in the list gives false
        // without touching storage or scheduling a sync.
        val subject = subjectsFlowState.value.firstOrNull { it.id == subjectId } ?: return false
        val deleted = if (syncState.value) {
            val pId = subject.planner?.id ?: return false
            try {
                subjects(pId).document(subject.id).delete()
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error deleting subject from Firestore", e)
                false
            }
        } else {
            subjectDao.delete(subject)
        }
        scheduleOneTimeSync()
        return deleted
    }

    companion object {
        private const val TAG = "SubjectRepository"
    }
}
