/*
 * Builds a subject overview for a planner and a selected term: the subjects, their grades and, for
 * each subject, its next lesson occurrence within 30 days. Planner and term id enter through
 * setPlanner and setSelectedTermId, while the timetable id comes from a shared preference. These
 * inputs feed chained switchMap queries for subjects, grades, terms, timetable, lessons and
 * holidays. The five results meet in overview, which stays null until subjects, grades and
 * holidays have all arrived, so a planner must be set before anything appears.
 */
package app.viewmodel

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import app.livedata.LiveDataCombiner
import app.livedata.StringPreference
import app.livedata.minutesToLocalTime
import app.repository.GradeRepository
import app.repository.HolidayRepository
import app.repository.LessonRepository
import app.repository.SubjectRepository
import app.repository.TermRepository
import app.repository.TimetableRepository
import app.terms.TermSelector
import settings.AppSettings
import app.timetable.LessonWithOccurrenceIdAndDate
import app.timetable.TimetableUtils
import app.planner.storage.Grade
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.realm.Timetable
import java.time.LocalDate
import java.time.LocalDateTime

class TimetableViewModel4(
    application: Application,
    private val subjectRepository: SubjectRepository,
    private val gradeRepository: GradeRepository,
    private val termRepository: TermRepository,
    private val timetableRepository: TimetableRepository,
    private val lessonRepository: LessonRepository,
    private val holidayRepository: HolidayRepository,
) : AndroidViewModel(application), TermSelector {

    private val sharedPreferences: SharedPreferences = AppSettings.getPreferences(application)

    // --- Live selection state ---
    private val plannerSelection = MutableLiveData<Planner?>()
    private val weekSelection = MutableLiveData<Long?>()

    /**
     * The term selection is stored in weekSelection and exposed as is through TermSelector.
     */
    override val selectedTermId: LiveData<Long?> = weekSelection

    override val terms: LiveData<List<Term>> = plannerSelection.switchMap { it.getTermsForPlanner() }

    private fun Planner?.getTermsForPlanner(): LiveData<List<Term>>? =
        this?.let { termRepository.observeTermsForPlanner(it.id) }

    /**
     * Pairing term and planner lets subjects and grades re-query whenever either one changes.
     */
    private val weekAndPlanner = LiveDataCombiner.combineTwo(weekSelection, plannerSelection) { week, planner ->
        week.createWeekAndPlanner(planner)
    }

    private val subjectsLive = weekAndPlanner.switchMap { it.loadSubjects(subjectRepository) }

    private fun Long?.createWeekAndPlanner(planner: Planner?) =
        TermIdAndPlanner(this, planner)

    /**
     * A missing planner id yields no source. A null or negative term id means the whole planner:
     * term -1 loads all the planner's subjects, while term 4 loads only that term's subjects.
     */
    private fun TermIdAndPlanner.loadSubjects(subjectRepo: SubjectRepository): LiveData<List<Subject>>? {
        val pid = planner?.id ?: return null
        val tid = termId

        return if (tid == null || tid < 0) {
            subjectRepo.observePlanner(pid)
        } else {
            subjectRepo.observePlannerTermSubjects(pid, tid)
        }
    }

    /**
     * Follows the same term rule as loadSubjects: a null or negative term id loads grades for the
     * whole planner, any other id loads grades for that term only.
     */
    private val gradesLive: LiveData<List<Grade>> =
        weekAndPlanner.switchMap { wp ->
            val planner = wp.planner ?: return@switchMap null
            val termId = wp.termId
            val plannerId = planner.id ?: return@switchMap null
            if (termId == null || termId < 0)
                gradeRepository.plannerGrades(plannerId)
            else
                gradeRepository.termGrades(plannerId, termId)
        }

    private val PREF_TIMETABLE_ID = "selected_timetable_id"
    /**
     * The selected timetable id is read from shared preferences, not set through this view model.
     */
    private val selectedTimetableId = StringPreference(
        sharedPrefs = sharedPreferences,
        key = PREF_TIMETABLE_ID,
        defValue = ""
    )

    private val plannerAndTimetableId = LiveDataCombiner.combineTwo(plannerSelection, selectedTimetableId) { planner, timetableId ->
        planner.createSelection(timetableId)
    }

    private fun Planner?.createSelection(timetableId: String?) =
        PlannerSelection(this, timetableId)

    /**
     * A timetable is looked up only when both the planner id and the stored timetable id are
     * non-null; otherwise there is no source.
     */
    private fun PlannerSelection.loadTimetable(): LiveData<Timetable?>? =
        planner?.id?.let { pid ->
            timetableId?.let { tid ->
                timetableRepository.getTimetableLiveData(pid, tid)
            }
        }

    private class PlannerSelection(val planner: Planner?, val timetableId: String?)

    private val timetableLive: LiveData<Timetable?> =
        plannerAndTimetableId.switchMap { it.loadTimetable() }

    private val holidaysLive: LiveData<List<Holiday>> =
        plannerSelection.switchMap { it.loadHolidays() }

    private fun Planner?.loadHolidays(): LiveData<List<Holiday>>? =
        this?.id?.let { holidayRepository.getPlannerHolidaysLiveData(it) }

    /**
     * Lessons follow the timetable, so a change to the stored timetable id moves them to the new
     * timetable.
     */
    private val lessonsLive: LiveData<List<Lesson>> =
        timetableLive.switchMap { timetable -> timetable?.loadLessons() }

    private fun Timetable.loadLessons(): LiveData<List<Lesson>>? =
        id?.let { lessonRepository.observeLessonsByTimetable(it) }

    /**
     * buildOverview receives the five latest values and returns null while a required one is
     * missing.
     */
    val overview = LiveDataCombiner.combineFive(
        subjectsLive,
        gradesLive,
        lessonsLive,
        timetableLive,
        holidaysLive
    ) { subjects, grades, lessons, timetable, holidays ->
        buildOverview(subjects, grades, lessons, timetable, holidays)
    }

    fun setPlanner(planner: Planner?) {
        plannerSelection.value = planner
    }

    override fun setSelectedTermId(week: Long?) {
        weekSelection.value = week
    }

    /** Deletes the subject with this id (the subjects screen's delete). */
    suspend fun fetchSubjects(subjectId: String) =
        subjectRepository.isSubjectSyncedRemote(subjectId)

    private fun buildOverview(
        subjects: List<Subject>?,
        grades: List<Grade>?,
        lessons: List<Lesson>?,
        timetable: Timetable?,
        holidays: List<Holiday>?,
    ): SubjectListData? {
        // Lessons and timetable are optional: without them the overview still builds, with an
        // empty next-lesson map.
        if (subjects == null || grades == null || holidays == null) return null

        val nextLessonMap = if (lessons == null || timetable == null) null else {
            val now = LocalDateTime.now()
            // The horizon covers today and the next 29 days, 30 dates in all.
            val horizonDates = (0 until 30)
                .map { now.toLocalDate().plusDays(it.toLong()) }

            val occurrencesByDate: Map<LocalDate, Map<String, LessonWithOccurrenceIdAndDate>> =
                horizonDates.associateWith { date ->
                    val startOfWeek = TimetableUtils.getStartOfWeek(getApplication())
                    // Occurrences are first filtered by time, then keyed by subject id. mapNotNull
                    // drops lessons without a subject, and distinctBy keeps only the first
                    // occurrence of each subject on that date, in the order getLessonsForDate
                    // returned them.
                    TimetableUtils.getLessonsForDate(lessons, date, timetable, holidays, startOfWeek)
                        .filter {
                            // Hour-based lessons are dropped once their end time has passed
                            when (it.lesson.timetable?.durationUnit) {
                                Timetable.DurationUnit.HOUR -> {
                                    // An hour-based occurrence with no end minutes is dropped
                                    // outright. With an end time, today's lesson stays only until
                                    // that time on its date, while the same lesson on a later date
                                    // is kept.
                                    val end = it.endMinutes ?: return@filter false
                                    now <= LocalDateTime.of(date, minutesToLocalTime(end.toInt()))
                                }
                                else -> true
                            }
                        }
                        .mapNotNull { occ -> occ.lesson.subject?.id?.let { it to occ } }
                        .distinctBy { it.first }
                        .toMap()
                }

            // For each subject, the earliest date in the horizon that has an occurrence wins. A
            // subject with no occurrence in the 30 days gets no entry in the map. Keyed by subject
            // id, as the list adapter looks it up.
            subjects
                .map { it.id }
                .mapNotNull { id ->
                    horizonDates.firstNotNullOfOrNull { date ->
                        occurrencesByDate[date]?.get(id)
                    }?.let { id to it }
                }
                .toMap()
        }

        // When there are no lessons or no timetable the next-lesson map is null, so an empty map
        // is passed instead.
        return SubjectListData(
            subjects = subjects,
            grades = grades,
            averages = nextLessonMap ?: emptyMap()
        )
    }
}
