/*
 * Backs an editor for one subject of the selected collaborative timetable. The selected timetable
 * id drives a live timetable observation, which is narrowed to its subject map and combined with
 * the chosen subject id to give the subject being edited, or null. Its emissions fill the Compose
 * name and color fields, and createSubject writes those fields back into the timetable's subject
 * map.
 */
package app.collaborative

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import app.repository.CollaborativeRepository
import app.repository.TimetableRepository
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeSubject
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

class CollaborativeSubjectViewModel(
    application: Application,
    private val timetableRepository: TimetableRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository
) : AndroidViewModel(application) {

    private val subjectIdState = MutableStateFlow<String?>(null)

    private val timetableState = timetableRepository.getSelectedTimetableIdPref().asFlow()

    /**
     * transformLatest cancels the previous timetable's observation as soon as a new selected id
     * arrives, so only the current timetable's updates pass downstream.
     */
    private val subjectsFlow = timetableState.transformLatest { id ->
        collaborativeTimetableRepository.observeTimetable(id)
            .also { emitAll(it) }
    }

    private val subjectsWrapper = SubjectFlowWrapper(source = subjectsFlow)

    /**
     * Emits only once the wrapper has emitted. A null id, or an id missing from the map, gives
     * null, which createSubject treats as a new subject.
     */
    private val selectedSubjectFlow = combine(
        subjectIdState,
        subjectsWrapper
    ) { id, subjects ->
        id?.let { subjects?.get(it) }
    }

    val nameState: MutableState<String?> = mutableStateOf<String?>(null)
    val colorState: MutableState<Color?> = mutableStateOf<Color?>(null)

    val subjectId: String?
        get() = subjectIdState.value

    fun setSubjectId(subjectId: String) {
        subjectIdState.value = subjectId
    }

    val defaultColor: Color
        get() = Color(ContextCompat.getColor(getApplication(), R.color.amber))

    init {
        // Pre-fill the editor fields from the stored subject unless the user already set them
        viewModelScope.launch {
            // A field is filled only while it is still null, so user edits are not overwritten. A
            // null subject or name leaves the field open for a later emission.
            selectedSubjectFlow.collect { subject ->
                if (nameState.value == null) nameState.value = subject?.name
                if (colorState.value == null) colorState.value = subject?.color?.let { Color(it) }
            }
        }
    }

    suspend fun createSubject(): Boolean {
        val name = nameState.value
        val color = (colorState.value ?: defaultColor).toArgb()

        if (name.isNullOrBlank()) return false

        // With no subject selected, a random UUID and the current time are used. Otherwise the
        // stored id and time are kept, so the write replaces the existing entry.
        val id = selectedSubjectFlow.first()?.id ?: UUID.randomUUID().toString()
        val time = selectedSubjectFlow.first()?.time ?: LocalDateTime.now()
        val subject = CollaborativeSubject(id, name, color, time)

        return storeSubject(subject)
    }

    /**
     * Maps each timetable to its subject map, and a null timetable to null.
     */
    private class SubjectFlowWrapper(
        private val source: Flow<CollaborativeTimetable?>
    ) : Flow<Map<String, CollaborativeSubject>?> {

        override suspend fun collect(
            collector: FlowCollector<Map<String, CollaborativeSubject>?>
        ) {
            source.collect { timetable ->
                collector.emit(timetable?.subjects)
            }
        }
    }

    /**
     * Reads the selected timetable id from the repository, not from the observed flow, and returns
     * false if no timetable is found. Otherwise it puts the subject under its id in a copy of the
     * map, so an existing id is replaced, not duplicated.
     */
    private suspend fun storeSubject(subject: CollaborativeSubject): Boolean {
        val timetable = collaborativeTimetableRepository.findTimetable(
            timetableRepository.getSelectedTimetableId()
        ) ?: return false

        val subjects = timetable.subjects.toMutableMap().also {
            it[subject.id] = subject
        }

        val updatedTimetable = timetable.copy(subjects = subjects)
        return collaborativeTimetableRepository.updateTimetable(updatedTimetable)
    }
}
