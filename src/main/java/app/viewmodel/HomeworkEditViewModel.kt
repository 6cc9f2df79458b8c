/*
 * Holds the editable state of one homework item for a form: title, subject, due date, note, time
 * and done flag sit in separate LiveData fields, and the setters update them while marking
 * hasChanges. Subject data is derived from the selected planner preference through switchMap
 * chains, so it is queried again whenever the planner or the chosen subject id changes.
 * loadHomework fills the fields from a stored event and keeps that event in homework, which
 * updateHomework, the done toggle, deletion and rescheduling all rely on. createHomework builds a
 * new item from the same fields instead.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.livedata.LiveDataCombiner
import app.repository.EventRepository
import app.repository.PlannerRepository
import app.repository.SubjectRepository
import zalbevik.android.gradehelper.realm.Metadata
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID

class HomeworkEditViewModel(
    application: Application,
    plannerRepository: PlannerRepository,
    eventRepository: EventRepository,
    subjectRepository: SubjectRepository
) : StepsViewModel(application, plannerRepository, eventRepository, subjectRepository) {

    private var homework: Homework? = null
    /**
     * Follows the planner preference, and each new preference value switches the source to that
     * planner's live data.
     */
    private val plannerLive: LiveData<Planner?> = plannerRepository.selectedPlannerPref.switchMap {
        plannerRepository.getPlannerLiveData(it)
    }
    private val titleLive: MutableLiveData<String?> = MutableLiveData()
    private val subjectIdLive: MutableLiveData<String?> = MutableLiveData()
    private val dueDateLive: MutableLiveData<LocalDate?> = MutableLiveData()
    private val noteLive: MutableLiveData<String?> = MutableLiveData()
    private val timeLive: MutableLiveData<LocalDateTime?> = MutableLiveData()
    private val doneLive: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * When the planner or its id is null, the lambda returns null, so switchMap emits no subject
     * list at all rather than an empty one.
     */
    private val subjectsLive: LiveData<List<Subject>> =
        plannerLive.switchMap { planner: Planner? ->
            planner?.id?.let { subjectRepository.observePlanner(it) }
        }
    /**
     * Pairs the current planner with the chosen subject id so that a change to either one produces
     * a new selection.
     */
    private val selectionLive: LiveData<PlannerIdWithSubjectId> =
        LiveDataCombiner.combineTwo(plannerLive, subjectIdLive) { planner: Planner?, id: String? ->
            makeSelection(
                planner,
                id
            )
        }
    private val selectionSubjectLive: LiveData<Subject?> =
        selectionLive.switchMap { selection ->
            val id = selection.plannerId
            val subjectId = selection.subjectId
            // Both ids are needed, otherwise no subject is emitted. For example, planner "p1" with
            // subjectId "s2" watches p1's subjects and emits the one with id "s2", or null if
            // there is none.
            if (id != null && subjectId != null) {
                subjectRepository.observePlanner(id).map { subjects ->
                    findSubject(subjectId, subjects)
                }
            } else {
                null
            }
        }

    override fun deleteStep(note: String) {
        hasChanges.value = true
        // Stores the argument as the note and marks the form changed.
        noteLive.value = note
    }

    fun getTimeLive(): LiveData<LocalDateTime?> {
        return timeLive
    }

    fun getDueDateLive(): LiveData<LocalDate?> {
        return dueDateLive
    }

    fun getNoteLive(): LiveData<String?> {
        return noteLive
    }

    fun getSelectionLive(): LiveData<Subject?> {
        return selectionSubjectLive
    }

    fun getTitleLive(): LiveData<String?> {
        return titleLive
    }

    fun getDoneLive(): LiveData<Boolean> {
        return doneLive
    }

    suspend fun createHomework(title: String, attachments: List<Metadata>): Boolean {
        // The checks run in order: due date, selected planner, then a non-blank title. The first
        // one that is missing returns false before any subject lookup.
        val dueDate = dueDateLive.value ?: return false
        val planner = plannerRepository.getSelectedPlanner() ?: return false
        if (title.isBlank()) {
            return false
        }
        var subject: Subject? = null
        val subjectId = subjectIdLive.value
        // A subject id that does not resolve in this planner leaves subject null, so the homework
        // is stored without a subject.
        if (subjectId != null) {
            subject = subjectRepository.findSubjectByPlannerAndId(planner.id, subjectId)
        }
        val id = UUID.randomUUID().toString()
        val note = noteLive.value
        val time = timeLive.value
        val now = LocalDateTime.now()
        // A new item always starts not done, with createdAt set to now. Only the time-of-day part
        // of timeLive is kept, and the steps are stored without their wrapper ids.
        val homework: Homework = Homework(id, planner, subject, title, dueDate, time?.toLocalTime(), false, note, now, null, remindAtList.value, getSteps().value.map { it.step }).also { it.metadata = attachments }
        // Success means that createEvent returned a non-null event.
        return eventRepository.createEvent(homework) != null
    }

    fun setDueDate(date: LocalDate) {
        hasChanges.value = true
        dueDateLive.value = date
    }

    fun selectSubject(subjectId: String?): Job {
        return viewModelScope.launch {
            hasChanges.value = true
            // The id is resolved against the selected planner inside the coroutine. An unknown id
            // therefore becomes null, and the value is set only after the lookup has finished.
            subjectIdLive.value = subjectId?.let {
                subjectRepository.findSubjectByPlannerAndId(plannerRepository.getSelectedPlannerId(), it)?.id
            }
        }
    }

    fun setTitle(newTitle: String) {
        // An unchanged title is ignored, so binding the same text again does not mark the form
        // changed.
        if (titleLive.value != newTitle) {
            hasChanges.value = true
            titleLive.value = newTitle
        }
    }

    fun loadHomework(homeworkId: String) {
        // The loading flag is set before the lookup. If no planner is selected or the event is not
        // a Homework, the coroutine returns and every field keeps its previous value.
        isLoading.value = true
        viewModelScope.launch {
            val planner: Planner = plannerRepository.getSelectedPlanner() ?: return@launch
            val event: Event? = eventRepository.getEvent(planner.id, homeworkId)
            if (event !is Homework) return@launch
            homework = event
            titleLive.value = event.title
            noteLive.value = event.note
            dueDateLive.value = event.dueDate
            subjectIdLive.value = event.subject?.id
            timeLive.value = event.dateTime
            doneLive.value = event.isDone
            // Each stored step is wrapped with a fresh random id, so the ids differ on every load.
            // A null step list becomes an empty list.
            mutableSteps.value = event.steps?.toList()?.map { EventStepWithId(UUID.randomUUID().toString(), it) } ?: emptyList()
            setRemindAt(event.getRemindAt(), false)
        }
    }

    override fun getSubjectsFlow(): Job {
        return viewModelScope.launch {
            // Continues only when the UI state reports loading and a homework has already been
            // loaded.
            if (!getUiState().value.isLoading) {
                return@launch
            }
            val homework: Homework = homework ?: return@launch
            // The flag is flipped on the held object before saving, and doneLive follows it only
            // when saveEvent returns true.
            homework.isDone = !homework.isDone
            val success: Boolean = eventRepository.saveEvent(homework)
            if (success) {
                doneLive.value = homework.isDone
            }
        }
    }

    override fun getEventsFlow(): Job {
        return viewModelScope.launch {
            val homework: Homework = homework ?: return@launch
            // Deletes the loaded homework, and does nothing if none has been loaded.
            eventRepository.deleteEvent(homework)
        }
    }

    override fun getItemType(): ItemType = ItemType.HOMEWORK

    override fun getPlanner(): Event? {
        // Returns a new Homework built from the loaded one, or null before loading.
        return homework?.let { Homework(it) }
    }

    fun save() {
        // Toggles the time: cleared when set, otherwise set to now
        var time: LocalDateTime? = timeLive.value
        time = if (time != null) null else LocalDateTime.now()
        // Once loaded, the change is saved through rescheduleEvent, and timeLive takes the time
        // of the event it returns, not the requested one. Otherwise only the live value changes.
        if (getUiState().value.isLoading) {
            val homework: Homework = homework ?: return
            viewModelScope.launch {
                // EventRepository.rescheduleEvent takes no null time yet, so clearing is not stored.
                val event = time?.let { eventRepository.rescheduleEvent(homework, it) }
                if (event is Homework) {
                    timeLive.setValue(event.dateTime)
                }
            }
        } else {
            timeLive.setValue(time)
        }
    }

    override fun getPlannerId(): String? {
        // Returns the current note value.
        return noteLive.value
    }

    suspend fun updateHomework(title: String, attachments: List<Metadata>): Boolean {
        // Requires a loaded homework, whose id is reused so the rebuilt item keeps the stored
        // identity.
        val id = this.homework?.id ?: return false
        val dueDate = dueDateLive.value ?: return false
        val planner = plannerRepository.getSelectedPlanner() ?: return false
        if (title.isBlank()) {
            return false
        }
        var subject: Subject? = null
        val subjectId = subjectIdLive.value
        if (subjectId != null) {
            subject = subjectRepository.findSubjectByPlannerAndId(planner.id, subjectId)
        }
        // The done flag and createdAt come from the loaded homework, while every edited field is
        // read from the live values at the time of the call.
        val homeworkUpdated = Homework(id, planner, subject, title, dueDate, timeLive.value?.toLocalTime(), this.homework?.isDone ?: false, noteLive.value, this.homework?.createdAt, null, remindAtList.value, getSteps().value.map { it.step }).also { it.metadata = attachments }
        return eventRepository.saveEvent(homeworkUpdated)
    }

    companion object {
        private fun makeSelection(planner: Planner?, subjectId: String?): PlannerIdWithSubjectId {
            return PlannerIdWithSubjectId(planner?.id, subjectId)
        }

        /**
         * Scans the list in order and returns the first subject whose id matches, or null when
         * none does, such as an id that has been removed from the planner.
         */
        private fun findSubject(subjectId: String, subjects: List<Subject>): Subject? {
            for (s in subjects) {
                if (s.id == subjectId) {
                    return s
                }
            }
            return null
        }
    }
}
