/*
 * Backs an exam create/edit screen by keeping each form field in its own MutableLiveData and
 * exposing read-only views of them. The selected planner feeds a subject list, and the planner
 * combined with subjectName resolves a single Subject; time and score are also combined into one
 * time slot. loadExam fills the fields from a stored exam, and the setters mark hasChanges when
 * the user edits them. createExam and updateExam read the current field values into a new Exam and
 * hand it to the event repository. updateExam and the archive and delete jobs need loadExam to
 * have found an exam first.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.livedata.LiveDataCombiner.combineTwo
import app.repository.EventRepository
import app.repository.PlannerRepository
import app.repository.SubjectRepository
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Exam
import zalbevik.android.gradehelper.realm.Metadata
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ExamEditViewModel(
    application: Application,
    plannerRepository: PlannerRepository,
    eventRepository: EventRepository,
    subjectRepository: SubjectRepository
) : StepsViewModel(application, plannerRepository, eventRepository, subjectRepository) {

    /**
     * Set only by loadExam when the event found is an Exam; while it is null, updateExam returns
     * false, the archive and delete jobs do nothing and getPlanner returns null.
     */
    private var exam: Exam? = null

    private val title = MutableLiveData<String?>()
    /**
     * Holds a subject's name, not an id, so every lookup here compares it against Subject.name.
     */
    private val subjectName = MutableLiveData<String?>()
    private val date = MutableLiveData<LocalDate?>()
    private val examType = MutableLiveData<Exam.Category?>()
    private val note = MutableLiveData<String?>()
    private val time = MutableLiveData<LocalTime?>()
    /**
     * Carries the exam's duration: loadExam fills it from duration, and timeSlot pairs it with
     * time as the duration half of StartTimeWithDuration.
     */
    private val score = MutableLiveData<Int?>()
    private val criteria = MutableLiveData<Boolean?>()

    /**
     * Whenever the selected-planner preference changes, switchMap drops the old planner source and
     * observes the newly selected planner.
     */
    private val planner: LiveData<Planner?> = plannerRepository.selectedPlannerPref.switchMap { selectedPlanner: String -> plannerRepository.getPlannerLiveData(selectedPlanner) }

    private val timeSlot: LiveData<StartTimeWithDuration> = combineTwo(time, score) { timeCombined: LocalTime?, scoreCombined: Int? ->
        StartTimeWithDuration(timeCombined, scoreCombined)
    }

    private val subject: LiveData<List<Subject>> = planner.switchMap { planner -> subjectLiveDataByPlanner(subjectRepository, planner) }


    /**
     * Re-runs the lookup whenever either the planner or the subject name changes, so the result
     * follows both the planner selection and the form field.
     */
    private val subjectResult: LiveData<Subject?> = combineTwo(planner, subjectName) { planner, subjectId ->
        PlannerIdWithSubjectId(planner?.id, subjectId)
    }.switchMap {
        subjectLiveDataByKey(subjectRepository, it)
    }

    /**
     * The given string is stored as the note, and getPlannerId reads it back, so getPlannerId
     * returns whatever was last written to note.
     */
    override fun deleteStep(note: String) {
        hasChanges.value = true
        this.note.value = note
    }

    val examTypeLiveData: LiveData<Exam.Category?>
        get() = examType

    val dateLiveData: LiveData<LocalDate?>
        get() = date

    val scoreLiveData: LiveData<Int?>
        get() = score

    val noteLiveData: LiveData<String?>
        get() = note

    val timeLiveData: LiveData<LocalTime?>
        get() = time

    val timeSlotLiveData: LiveData<StartTimeWithDuration>
        get() = timeSlot


    val subjectResultLiveData: LiveData<Subject?>
        get() = subjectResult

    val titleLiveData: LiveData<String?>
        get() = title

    val criteriaLiveData: LiveData<Boolean?>
        get() = criteria

    private fun subjectLiveDataByKey(
        subjectRepository: SubjectRepository,
        combined: PlannerIdWithSubjectId
    ): LiveData<Subject?>? {
        // Yields null when the planner id or the subject name is missing; otherwise it maps the
        // planner's subject list to the first subject whose name matches, or null if none does.
        return combined.plannerId?.let { plannerId ->
            combined.subjectId?.let { subjectId ->

                subjectRepository.observePlanner(
                    plannerId
                ).map { subjects ->
                    subjects.find { subject ->
                        subject.name == subjectId
                    }
                }
            }
        }
    }

    private fun subjectLiveDataByPlanner(
        subjectRepository: SubjectRepository,
        planner: Planner?
    ): LiveData<List<Subject>>? {
        return planner?.id?.let { plannerId ->
            subjectRepository.observePlanner(plannerId)
        }
    }

    // Toggles the archived state of the loaded exam and saves it
    override fun getSubjectsFlow(): Job {
        return viewModelScope.launch(
        ) {
            // The toggle runs only while the UI state reports isLoading, and criteriaLiveData
            // changes only when saveEvent returns true.
            if(getUiState().value.isLoading) {
                exam?.let { examConst ->
                    examConst.isArchived = !examConst.isArchived
                    if (eventRepository.saveEvent(examConst)) {
                        criteria.value = examConst.isArchived
                    }
                }
            }
        }
    }

    // Deletes the loaded exam
    override fun getEventsFlow(): Job {
        return viewModelScope.launch {
            exam?.let { examConst ->
                eventRepository.deleteEvent(examConst)
            }
        }
    }

    override fun getItemType(): ItemType = ItemType.EXAM

    override fun getPlannerId(): String? = note.value

    /**
     * Builds a new Exam from the loaded one by passing it to the Exam constructor, or returns null
     * if nothing was loaded.
     */
    override fun getPlanner(): Event? = exam?.let {
        Exam(it)
    }

    suspend fun createExam(title: String, criteria: List<Metadata>): Boolean {
        // Validation happens before any lookup: a missing date, no selected planner or a blank
        // title such as "  " returns false without creating anything.
        val date = this.date.value ?: return false
        val planner = plannerRepository.getSelectedPlanner() ?: return false
        if (title.isBlank()) return false
        // subjectName holds a subject's name (see loadSubjectName), so the subject is found by name.
        val subject = this.subjectName.value?.let { name ->
            subjectRepository.getSubjectsForPlanner(planner.id).find { it.name == name }
        }
        // The exam is created unarchived with createdOn set to now, and each EventStepWithId is
        // unwrapped back to its step; it succeeds when createEvent returns a non-null value.
        return eventRepository.createEvent(
            Exam(
                UUID.randomUUID().toString(),
                planner,
                subject,
                title,
                date,
                this.time.value,
                this.score.value,
                this.examType.value,
                false,
                this.note.value,
                LocalDateTime.now(),
                criteria,
                this.remindAtList.value,
                getSteps().value.map {
                    it.step
                }
            )
        ) != null
    }

    /**
     * Marks changes only on a real change: calling setTitle("Algebra") twice sets hasChanges the
     * first time and does nothing the second time. The setters below mark changes on every call.
     */
    fun setTitle(newTitle: String) {
        if (this.title.value != newTitle) {
            hasChanges.value = true
            this.title.value = newTitle
        }
    }

    fun setExamType(category: Exam.Category?) {
        hasChanges.value = true
        examType.value = category
    }

    fun setDate(date: LocalDate) {
        hasChanges.value = true
        this.date.value = date
    }

    fun setScore(score: Int?) {
        hasChanges.value = true
        this.score.value = score
    }

    fun setTime(newTime: LocalTime?) {
        hasChanges.value = true
        time.value = newTime
    }

    /**
     * Turns a subject id into its name within the selected planner; a null id or an id with no
     * match sets subjectName to null, and hasChanges is marked either way.
     */
    fun loadSubjectName(subjectId: String?): Job? {
        return viewModelScope.launch {
            hasChanges.value = true
            this@ExamEditViewModel.subjectName.value = subjectId?.let {
                subjectRepository.findSubjectByPlannerAndId(
                    plannerRepository.getSelectedPlannerId(),
                    it
                )
            }?.name
        }
    }

    fun loadExam(examId: String) {
        isLoading.value = true
        viewModelScope.launch {
            plannerRepository.getSelectedPlanner()?.let { selectedPlanner ->
                eventRepository.getEvent(selectedPlanner.id, examId)?.let {
                    if (it is Exam) {
                        // The fields are written directly rather than through the setters, so
                        // loading an exam does not by itself set hasChanges.
                        exam = it

                        title.value = it.title
                        note.value = it.note
                        this@ExamEditViewModel.examType.value = it.category
                        subjectName.value = it.subject?.name
                        date.value = it.date
                        time.value = it.startTime
                        score.value = it.duration
                        // Each stored step is wrapped with a fresh random id, and an exam with
                        // null steps gives an empty list.
                        mutableSteps.value = it.steps?.toList()?.map { step ->
                            EventStepWithId(
                                UUID.randomUUID().toString(),
                                step
                            )
                        } ?: listOf()
                        setRemindAt(it.remindAtList, false)
                    }
                }
            }
        }
    }

    suspend fun updateExam(title: String, criteria: List<Metadata>): Boolean {
        val exam = this.exam ?: return false
        // Fails fast when there is no loaded exam, when the exam has no id, when the date is
        // missing, when no planner is selected or when the title is blank.
        val id = exam.id ?: return false
        val date = this.date.value ?: return false
        val planner = plannerRepository.getSelectedPlanner() ?: return false
        if (title.isBlank()) return false
        val subject = this.subjectName.value?.let { name ->
            subjectRepository.getSubjectsForPlanner(planner.id).find { it.name == name }
        }
        // The new Exam keeps the loaded exam's id, archived flag and createdOn, so saveEvent
        // overwrites that record rather than adding a new one.
        return eventRepository.saveEvent(
            Exam(
                id,
                planner,
                subject,
                title,
                date,
                this.time.value,
                this.score.value,
                this.examType.value,
                exam.isArchived,
                this.note.value,
                this.exam?.createdOn,
                criteria,
                this.remindAtList.value,
                getSteps().value.map {
                    it.step
                }
            )
        )
    }
}
