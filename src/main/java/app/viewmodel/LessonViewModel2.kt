package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.livedata.LiveDataCombiner
import app.repository.CollaborativeRepository
import app.repository.HolidayRepository
import app.repository.LessonOccurrenceRepo
import app.repository.LessonRepository
import app.repository.PlannerRepository
import app.repository.SubjectRepository
import app.repository.TeacherRepository
import app.repository.TimetableRepository
import kotlinx.coroutines.launch
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLesson
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLessonOccurrence
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.realm.Timetable
import java.time.LocalDate
import java.util.UUID

/**
 * The lesson editor's state (LessonGeneralCommitFragment and the subject picker): the selected
 * timetable, the lesson's subject or name, colour, room, note and teachers, and its occurrences,
 * the first of which the general page edits. A lesson id given to [loadLesson] makes the save an
 * update of that lesson.
 */
class LessonViewModel2(
    application: Application,
    private val plannerRepository: PlannerRepository,
    private val timetableRepository: TimetableRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository,
    private val lessonRepository: LessonRepository,
    private val lessonOccurrenceRepository: LessonOccurrenceRepo,
    private val subjectRepository: SubjectRepository,
    private val teacherRepository: TeacherRepository,
    private val holidayRepository: HolidayRepository,
) : AndroidViewModel(application) {

    private val plannerId = MutableLiveData<String?>()
    private val _timetable = MutableLiveData<Timetable?>()
    private val color = MutableLiveData<Int?>()
    private val teachers = MutableLiveData<ArrayList<Teacher>?>()
    private val lessonName = MutableLiveData<String?>()
    private val lessonRoom = MutableLiveData<String?>()
    private val lessonNotes = MutableLiveData<String?>()
    private val subjectSelected = MutableLiveData(true)
    private val _selectedSubject = MutableLiveData<Subject?>()
    private val occurrences = MutableLiveData<List<LessonOccurrence>?>(listOf(newOccurrence(LocalDate.now())))

    /** The id of the lesson being edited, or null for a new lesson. */
    var lessonId: String? = null
        private set

    val timetable: LiveData<Timetable?> get() = _timetable
    val selectedSubject: LiveData<Subject?> get() = _selectedSubject

    private val subjectList: LiveData<List<Subject>> = plannerId.switchMap { id ->
        if (id == null) MutableLiveData(emptyList()) else subjectRepository.observePlanner(id)
    }
    private val plannerTeachers: LiveData<List<Teacher>> = plannerId.switchMap { id ->
        if (id == null) MutableLiveData(emptyList()) else teacherRepository.getTeachers(id)
    }
    private val firstOccurrence: LiveData<LessonOccurrence?> = occurrences.map { it?.firstOrNull() }
    private val timetableAndFirst: LiveData<TimetableAndOccurrence> = LiveDataCombiner.combineTwo(_timetable, firstOccurrence) { t, o ->
        TimetableAndOccurrence(t, o)
    }

    init {
        viewModelScope.launch {
            val planner = plannerRepository.getSelectedPlanner()
            plannerId.value = planner?.id
            val timetableId = timetableRepository.getSelectedTimetableId()
            val selected = planner?.id?.let { timetableRepository.findTimetable(it, timetableId) }
                ?: collaborativeTimetableRepository.findTimetable(timetableId)
            if (_timetable.value == null) _timetable.value = selected
        }
    }

    /**
     * Fills the form from the lesson with this id in the selected timetable; with no id, or none
     * found, the form stays a new lesson, whose first occurrence may start at [date] with the given
     * start and end (minutes of the day or periods), as a tap on an empty slot of the grid gives.
     */
    fun loadLesson(id: String?, date: LocalDate?, start: Long?, end: Long?, startPeriod: Int?, endPeriod: Int?) {
        if (id == null) {
            occurrences.value = listOf(newOccurrence(date ?: LocalDate.now()).apply {
                startTime = start
                endTime = end
                this.startPeriod = startPeriod
                this.endPeriod = endPeriod
            })
            return
        }
        viewModelScope.launch {
            val planner = plannerRepository.getSelectedPlanner()
            val lesson = planner?.id?.let { plannerId ->
                timetableRepository.getTimetablesByPlanner(plannerId)
                    .firstNotNullOfOrNull { lessonRepository.findLesson(it.id, id) }
            } ?: collaborativeTimetableRepository.getLesson(id) ?: return@launch
            lessonId = lesson.id
            lesson.timetable?.let { _timetable.value = it }
            subjectSelected.value = lesson.subject != null
            _selectedSubject.value = lesson.subject
            lessonName.value = lesson.customName
            lessonRoom.value = lesson.room
            lessonNotes.value = lesson.note
            color.value = lesson.color
            teachers.value = lesson.teachers?.let { ArrayList(it) }
            occurrences.value = lesson.occurrences?.map { LessonOccurrence(it) }
        }
    }

    fun getColor(): LiveData<Int?> = color
    fun getAvailableTeachers(): LiveData<ArrayList<Teacher>?> = teachers
    fun getPlannerSubjects(): LiveData<List<Teacher>> = plannerTeachers
    fun getSubjectList(): LiveData<List<Subject>> = subjectList
    fun getLessonName(): LiveData<String?> = lessonName
    fun getLessonRoom(): LiveData<String?> = lessonRoom
    fun getLessonNotes(): LiveData<String?> = lessonNotes
    fun getSubjectSelected(): LiveData<Boolean> = subjectSelected
    fun getOccurrences(): LiveData<List<LessonOccurrence>?> = occurrences
    fun getFirstOccurrence(): LiveData<LessonOccurrence?> = firstOccurrence
    fun getOccurrenceWithTimetable(): LiveData<TimetableAndOccurrence?> = timetableAndFirst.map { it }

    fun getRecurrenceState(): LiveData<TimetableAndRecurringAndRecurringPattern?> = timetableAndFirst.map { state ->
        state.timetable?.let {
            TimetableAndRecurringAndRecurringPattern(it, state.occurrence?.isRecurring ?: true, state.occurrence?.pattern)
        }
    }

    fun getTimetableWithLessons(): LiveData<TimetableAndOccurrences> =
        LiveDataCombiner.combineTwo(_timetable, occurrences) { t, list -> TimetableAndOccurrences(t, list) }

    /** The first occurrence's start, in the timetable's unit. */
    fun getSummary(): LiveData<TimeFormatAndTime> = timetableAndFirst.map {
        TimeFormatAndTime(it.timetable?.durationUnit, it.occurrence?.startTime, it.occurrence?.startPeriod)
    }

    /** The first occurrence's end, in the timetable's unit. */
    fun getTimetableKey(): LiveData<TimeFormatAndTime> = timetableAndFirst.map {
        TimeFormatAndTime(it.timetable?.durationUnit, it.occurrence?.endTime, it.occurrence?.endPeriod)
    }

    /** The first occurrence's start time in minutes (the start picker's initial value). */
    fun getFirstOccurrenceStart(): LiveData<Long?> = firstOccurrence.map { it?.startTime }

    /** The first occurrence's end time in minutes (the end picker's initial value). */
    fun getFirstOccurrenceId(): LiveData<Long?> = firstOccurrence.map { it?.endTime }

    fun setColor(color: Int) {
        this.color.value = color
    }

    fun setTeachers(teachers: ArrayList<Teacher>) {
        this.teachers.value = teachers
    }

    fun setSubjectSelected(isSubject: Boolean) {
        subjectSelected.value = isSubject
    }

    fun clearSubjectSelection() {
        _selectedSubject.value = null
    }

    /**
     * Picks the planner's (or the shared timetable's) subject with this id. The shared timetable is
     * read as it stands now, so a subject just added in the picker is found.
     */
    fun selectSubject(id: String) {
        subjectSelected.value = true
        viewModelScope.launch {
            _selectedSubject.value = subjectList.value?.firstOrNull { it.id == id }
                ?: plannerId.value?.let { subjectRepository.findSubjectByPlannerAndId(it, id) }
                ?: (timetable.value as? CollaborativeTimetable)
                    ?.let { collaborativeTimetableRepository.findTimetable(it.id) }?.subjects?.get(id)
        }
    }

    /** The first occurrence's rotation day (SHIFT timetables). */
    fun setFirstOccurrenceRepeatCount(shiftIndex: Int) = updateFirst { this.shiftIndex = shiftIndex }

    /** Moves the first occurrence to [date] (a weekday picked for a repeating lesson). */
    fun alignOccurrenceDate(date: LocalDate) = updateFirst { this.date = date }

    fun setFirstOccurrenceDate(date: LocalDate) = updateFirst { this.date = date }

    /** The first occurrence's week of the rotation (WEEKLY timetables). */
    fun setOccurrenceOrdinal(weekIndex: Int) = updateFirst { this.weekIndex = weekIndex }

    /** The first occurrence's start period. */
    fun setOccurrenceDuration(period: Int) = updateFirst { startPeriod = period }

    /** The first occurrence's start time, in minutes of the day. */
    fun setOccurrenceEndMillis(minutes: Long) = updateFirst { startTime = minutes }

    /** The first occurrence's end period. */
    fun setFirstOccurrenceOffset(period: Int) = updateFirst { endPeriod = period }

    /** The first occurrence's end time, in minutes of the day. */
    fun setFirstOccurrenceStart(minutes: Long) = updateFirst { endTime = minutes }

    /** Adds an occurrence from the occurrence sheet, or replaces the one with its id. */
    fun addOccurrence(occurrence: LessonOccurrence) {
        val list = occurrences.value.orEmpty()
        occurrences.value = if (list.any { it.id == occurrence.id }) {
            list.map { if (it.id == occurrence.id) occurrence else it }
        } else {
            list + occurrence
        }
    }

    /** Saves [lesson] as a new lesson of the selected timetable with the chosen teachers. */
    suspend fun createLessonAsync(lesson: Lesson): Boolean {
        val timetable = timetable.value ?: return false
        lesson.timetable = timetable
        lesson.teachers = teachers.value.orEmpty()
        lesson.occurrences?.forEach { it.lessonId = lesson.id }
        return if (timetable is CollaborativeTimetable) {
            lessonRepository.insertCollaborativeLesson(
                CollaborativeLesson(lesson),
                lesson.occurrences.orEmpty().map { CollaborativeLessonOccurrence(it, timetable.id) }
            ) != null
        } else {
            lessonRepository.saveLesson(lesson) != null
        }
    }

    /** Writes [lesson] over the edited lesson (its id), with its occurrences. */
    suspend fun updateLessonAsync(lesson: Lesson): Boolean {
        val timetable = timetable.value ?: return false
        lesson.timetable = timetable
        lesson.teachers = teachers.value.orEmpty()
        lesson.occurrences?.forEach { it.lessonId = lesson.id }
        return if (timetable is CollaborativeTimetable) {
            val occurrences = lesson.occurrences.orEmpty().map { CollaborativeLessonOccurrence(it, timetable.id) }
            lessonRepository.updateCollaborativeLesson(CollaborativeLesson(lesson), occurrences, occurrences.map { it.id })
        } else {
            lessonRepository.updateLesson(lesson) &&
                lessonOccurrenceRepository.replaceOccurrences(lesson.occurrences.orEmpty(), lesson)
        }
    }

    private fun updateFirst(change: LessonOccurrence.() -> Unit) {
        val list = occurrences.value.orEmpty()
        val first = list.firstOrNull()?.let { LessonOccurrence(it) } ?: newOccurrence(LocalDate.now())
        first.change()
        occurrences.value = listOf(first) + list.drop(1)
    }

    private fun newOccurrence(date: LocalDate) = LessonOccurrence(id = UUID.randomUUID().toString(), date = date)
}
