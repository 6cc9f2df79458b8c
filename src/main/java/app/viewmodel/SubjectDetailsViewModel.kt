package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.livedata.combineAll
import app.livedata.combineWith
import app.repository.EventRepository
import app.repository.GradeRepository
import app.repository.HolidayRepository
import app.repository.LessonRepository
import app.repository.PlannerRepository
import app.repository.SubjectRepository
import app.repository.TermRepository
import app.repository.TimetableRepository
import app.timetable.TimetableUtils
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Reminder
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.SubjectTarget
import zalbevik.android.gradehelper.realm.Term
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SubjectDetailsViewModel(
    application: Application,
    private val plannerRepository: PlannerRepository,
    private val termRepository: TermRepository,
    private val subjectRepository: SubjectRepository,
    private val gradeRepository: GradeRepository,
    private val eventRepository: EventRepository,
    private val timetableRepository: TimetableRepository,
    private val lessonRepository: LessonRepository,
    private val holidayRepository: HolidayRepository,
) : AndroidViewModel(application) {

    private val startOfWeek = TimetableUtils.getStartOfWeek(application)

    private val plannerNames = plannerRepository.selectedPlannerPref
    private val timetableIds = timetableRepository.getSelectedTimetableIdPref()

    // Parameters
    private val _termId = MutableLiveData<Long>()
    val termId: LiveData<Long>
        get() = _termId
    val subjectIdInput = MutableLiveData<String>()

    private val plannerByName: LiveData<Planner?> = plannerNames.switchMap { name: String? ->
        plannerRepository.getPlannerLiveData(name!!)
    }
    private val selection: LiveData<Selection?> = plannerByName.combineWith(subjectIdInput) { planner, subjectId ->
        Selection(planner, subjectId)
    }

    private val gradeQuery: LiveData<GradeQuery?> = selection.combineWith(_termId) { sel, tid ->
        GradeQuery(sel?.planner, sel?.subjectId, tid)
    }

    private val termsByPlanner: LiveData<List<Term>?> = plannerByName.switchMap { planner: Planner? ->
        planner?.id?.let { termRepository.observeTermsForPlanner(it) }
    }

    val subject: LiveData<Subject?> = selection.switchMap { sel ->
        if (sel?.planner != null && sel.subjectId != null) {
            subjectRepository.observeSubject(sel.planner.id, sel.subjectId)
        } else null
    }

    val subjectWithTerms: LiveData<List<Term>?> = subject.combineWith(termsByPlanner) { subj, terms ->
        if (subj == null || terms == null) return@combineWith null
        val subjectTerms = subj.terms
        if (subjectTerms.isNullOrEmpty()) terms else subj.terms?.toList()
    }

    val subjectTarget: LiveData<SubjectTarget?> = subject.combineWith(termId) { subj, tid ->
        if (subj == null || tid == null) {
            null
        } else {
            subj.targets?.get(tid)
        }
    }

    val grades = gradeQuery.switchMap { query ->
        if (query?.planner != null && query.subjectId != null && query.termId != null) {
            gradeRepository.subjectTermGrades(query.planner, query.subjectId, query.termId)
        } else null
    }

    private val events = selection.switchMap { sel ->
        if (sel?.planner?.id != null && sel.subjectId != null) {
            eventRepository.observeSubjectEvents(sel.subjectId, LocalDate.now(), LocalDate.now().plusDays(7))
        } else null
    }

    val schedule: LiveData<Set<DayOfWeek>>

    val subjectTermList = subject.map { subj: Subject? -> subj?.items }

    val subjectEvents = events.combineWith(subject) { evs, subj ->
        EventsWithSubject(evs?.filter { !it.isCompleted }, subj)
    }

    private val plannerTimetableKey = plannerNames.combineWith(timetableIds) { pn, tid ->
        if (pn != null && tid != null) {
            pn to tid
        } else null
    }

    private val timetable = plannerTimetableKey.switchMap { key ->
        if (key != null) {
            timetableRepository.getTimetableLiveData(key.first, key.second)
        } else null
    }

    private val lessons = timetable.switchMap { tt ->
        tt?.let { lessonRepository.observeLessonsByTimetable(it.id) }
    }

    private val holidays = plannerByName.switchMap { planner ->
        planner?.id?.let { holidayRepository.getPlannerHolidaysLiveData(it) }
    }

    private val combinedSchedule = subject.combineAll(timetable, lessons, holidays) { subj, tim, less, hols ->
        if (subj != null && tim != null && less != null && hols != null)
            SubjectWithTimetableAndLessonsAndHolidays(subj, tim, less, hols)
        else null
    }

    init {
        // Days of the current week on which the subject has at least one lesson
        schedule = combinedSchedule.map { scheduleData: SubjectWithTimetableAndLessonsAndHolidays? ->
            val sbj = scheduleData?.subject ?: return@map emptySet()
            val tt = scheduleData.timetable ?: return@map emptySet()
            val lessons = scheduleData.lessons ?: return@map emptySet()
            val holidays = scheduleData.holidays ?: return@map emptySet()
            val date = LocalDate.now().with(startOfWeek.firstDayOfWeek)
            (0..6).map { date.plusDays(it.toLong()) }.filter { day ->
                TimetableUtils.getLessonsForDate(
                    lessons,
                    day,
                    tt,
                    holidays,
                    startOfWeek
                ).any { it.lesson.subject?.id == sbj.id }
            }.map { it.dayOfWeek }.toSet()
        }
    }

    fun setTermId(id: Long) {
        _termId.value = id
    }

    fun setSubjectId(subjectId: String) {
        subjectIdInput.value = subjectId
    }

    suspend fun isSubjectNameTaken(): Boolean {
        val id = subjectIdInput.value ?: return false
        return subjectRepository.isSubjectNameTaken(id)
    }

    suspend fun saveTarget(targetValue: Double): Boolean {
        val subject = subject.asFlow().first() ?: return false
        val sbj = Subject(subject)
        val terms = subjectWithTerms.asFlow().first() ?: return false
        val term = terms.firstOrNull { it.id == termId.value ?: -1 } ?: return false

        val targets = sbj.targets?.toMutableMap()
        targets?.put(term.id, SubjectTarget(term, targetValue))
        sbj.targets = targets?.toMap()
        return subjectRepository.updateSubject(sbj)
    }

    fun saveEvent(event: Event): Job {
        return viewModelScope.launch {
            // Saves a copy of the event with its completion date toggled
            val copy: Event? = when (event) {
                is Homework -> {
                    Homework(event).apply {
                        completedDate = if (completedDate == null) LocalDateTime.now() else null
                    }
                }

                is Reminder -> {
                    Reminder(event).apply {
                        completedDate = if (completedDate == null) LocalDateTime.now() else null
                    }
                }

                else -> null
            }

            copy?.let {
                eventRepository.saveEvent(it)
            }
        }
    }

    private inner class Selection(val planner: Planner?, val subjectId: String?)
    private inner class GradeQuery(val planner: Planner?, val subjectId: String?, val termId: Long?)
}
