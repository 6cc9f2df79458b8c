/*
 * Supplies subject data for a timetable screen from two sources. The selected planner's local
 * subjects come as LiveData chained off the selected-planner preference. The selected shared
 * timetable's subjects come as a Flow. source records which one the screen shows, and
 * currentSubjects keeps whatever list the screen passes to setSubjects. Writes to the shared
 * timetable read the selected timetable id at call time and go through CollaborativeRepository.
 */
package app.collaborative

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.switchMap
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeSubject
import zalbevik.android.gradehelper.realm.Subject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import api.errors.ApiError
import app.repository.CollaborativeRepository
import app.repository.PlannerRepository
import app.repository.SubjectRepository
import app.repository.TimetableRepository

class TimetableViewModel(
    application: Application,
    private val plannerRepository: PlannerRepository,
    private val subjectRepository: SubjectRepository,
    private val timetableRepository: TimetableRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository,
) : AndroidViewModel(application) {

    /**
     * switchMap drops the old planner's LiveData and observes the new one each time the preference
     * changes.
     */
    private val _selectedPlanner = plannerRepository.selectedPlannerPref.switchMap {
        plannerRepository.getPlannerLiveData(it)
    }

    /**
     * When no planner is loaded, the lambda returns null, and the result gets no new value.
     */
    private val _localSubjects = _selectedPlanner.switchMap { planner ->
        planner?.let { subjectRepository.observePlanner(planner.id) }
    }

    // Follows the currently selected shared timetable, switching when the selection changes
    private val _sharedSubjects = timetableRepository.getSelectedTimetableIdPref().asFlow()
        .transformLatest { id ->
            emitAll(collaborativeTimetableRepository.observeTimetable(id))
        }

    /**
     * The screen starts on SHARED until setSource is called.
     */
    private val _source = MutableStateFlow(Source.SHARED)

    val subjects = _localSubjects

    /**
     * This gives null when there is no timetable or it has no subject map. Otherwise it gives the
     * map's values.
     */
    val collaborativeSubjects = _sharedSubjects.map { c ->
        c?.subjects?.values
    }

    /**
     * This is a plain field, not observable, and it changes only through setSubjects.
     */
    private var _subjects: List<Subject> = listOf()

    val currentSubjects: List<Subject> get() = _subjects

    val source: StateFlow<Source> = _source

    fun setSubjects(list: List<Subject>) {
        _subjects = list
    }

    fun setSource(source: Source) {
        this._source.value = source
    }

    suspend fun saveSubject(subject: Subject) {
        subjectRepository.isSubjectSynced(subject)
    }

    /** Removes the subject from the selected shared timetable; null when done. */
    suspend fun deleteCollaborative(subject: CollaborativeSubject): ApiError? {
        // The id is read on each call, so the delete targets whatever timetable is selected at
        // that moment.
        val timetableId = timetableRepository.getSelectedTimetableId()
        return collaborativeTimetableRepository.deleteSubject(timetableId, subject)
    }

    /** Deletes the planner's own subject; false when it fails. */
    suspend fun deleteLocal(subject: Subject): Boolean = subjectRepository.isSubjectSyncedRemote(subject.id)

    /**
     * Does a read-modify-write of the whole timetable. Returns false if the timetable is not
     * found, otherwise whatever updateTimetable returns.
     */
    suspend fun addCollaborativeSubject(subject: CollaborativeSubject): Boolean {
        val timetableId = timetableRepository.getSelectedTimetableId()
        val totalSubjects = collaborativeTimetableRepository.findTimetable(timetableId)
            ?: return false

        val newSubjects = totalSubjects.subjects.toMutableMap()
        // The map is keyed by id, so a subject with an existing id replaces it. Example: with {a,
        // b} present, adding b again still leaves 2 entries.
        newSubjects[subject.id] = subject

        return collaborativeTimetableRepository.updateTimetable(
            totalSubjects.copy(
                subjects = newSubjects
            )
        )
    }

    enum class Source {
        SHARED, LOCAL
    }
}
