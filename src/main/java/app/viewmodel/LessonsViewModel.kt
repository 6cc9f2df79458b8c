/*
 * Keeps the lessons screen's state as LiveData streams driven by the planner, timetable and date
 * setters. A new planner switches the subject, holiday and timetable queries. A new timetable
 * switches the lesson and occurrence queries, which are merged with the collaborative repository's
 * lessons and occurrences into lessonsWithOccurrences. The timetable, holidays and date also feed
 * headerTitle. A suspend method deletes or leaves a timetable and returns an error code, or null
 * on success.
 */
package app.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap

import api.errors.ApiError

import com.google.firebase.auth.FirebaseAuth
import app.livedata.LiveDataCombiner
import app.repository.CollaborativeRepository
import app.repository.HolidayRepository
import app.repository.LessonOccurrenceRepo
import app.repository.LessonRepository
import app.repository.SubjectRepository
import app.repository.TimetableRepository
import app.timetable.TimetableUtils
import util.ext.StringUtils

import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Timetable

import java.time.LocalDate
import java.time.format.DateTimeFormatter

class LessonsViewModel(
    application: Application,
    private val subjectRepository: SubjectRepository,
    private val timetableRepository: TimetableRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository,
    private val lessonRepository: LessonRepository,
    private val lessonOccurrenceRepository: LessonOccurrenceRepo,
    private val holidayRepository: HolidayRepository
) : AndroidViewModel(application) {

    /**
     * Both patterns use the default locale: the full month name is the plain title, and the short
     * name goes before a week label.
     */
    private val monthFormatter = DateTimeFormatter.ofPattern("MMMM")
    private val shortMonthFormatter = DateTimeFormatter.ofPattern("MMM")

    // Inputs
    private val plannerInput = MutableLiveData<Planner?>()
    /**
     * A null timetable or id gives switchMap no source, so the lesson and occurrence queries stop
     * following the previous timetable.
     */
    private val timetableInput = MutableLiveData<Timetable?>()
    /**
     * Starts at today and is separate from dateInput; only dateInput reaches the header.
     */
    private val selectedDate = MutableLiveData<LocalDate>(LocalDate.now())
    private val dateInput = MutableLiveData<LocalDate?>()

    private val subjectsByPlanner = plannerInput.switchMap { planner ->
        planner?.id?.let { subjectRepository.observePlanner(it) }
    }

    private val lessonsByTimetable = timetableInput.switchMap { timetable ->
        timetable?.id?.let { lessonRepository.observeLessonsByTimetable(it) }
    }

    /**
     * Pairs the selected timetable id with every collaborative lesson, then keeps only lessons
     * whose timetable id matches; with id "a" and lessons in "a" and "b", only the "a" lessons
     * remain, and a null list stays null.
     */
    private val collaborativeLessons = LiveDataCombiner.combineTwo(
        timetableRepository.getSelectedTimetableIdPref(),
        collaborativeTimetableRepository.lessonsWithOccurrences.asLiveData()
    ) { id, lessons -> id to lessons }.map {
        val (id, lessons) = it
        lessons?.filter { l -> l.timetable?.id == id }
    }

    private val occurrencesByTimetable = timetableInput.switchMap { timetable ->
        timetable?.id?.let { lessonOccurrenceRepository.observeOccurrencesByTimetable(it) }
    }

    private val collaborativeOccurrences = collaborativeTimetableRepository.occurrences

    /**
     * Local and collaborative occurrences are concatenated, with null treated as empty, then
     * grouped by lessonId so each lesson can look up its own list.
     */
    private val mergedOccurrences = LiveDataCombiner.combineTwo(
        occurrencesByTimetable,
        collaborativeOccurrences.asLiveData()
    ) { occ, collab -> (occ.orEmpty() + collab.orEmpty()) }.map { list ->
        list.groupBy { it.lessonId }
    }

    private val holidaysByPlanner = plannerInput.switchMap { planner ->
        planner?.id?.let { holidayRepository.getPlannerHolidaysLiveData(it) }
    }

    val holidays get() = holidaysByPlanner

    var collaborationState = MutableLiveData<Int?>(null)
        private set

    /**
     * Stays null until grouped occurrences exist; each lesson then gets map[id], which is null for
     * a lesson with no occurrences.
     */
    val lessonsWithOccurrences = LiveDataCombiner.combineThree(
        lessonsByTimetable,
        collaborativeLessons,
        mergedOccurrences
    ) { lessons, collabLessons, grouped ->
        val all = (lessons.orEmpty() + collabLessons.orEmpty())
        grouped?.let { map ->
            all.map { lesson ->
                val cloned = Lesson(lesson)
                cloned.occurrences = map[cloned.id]
                cloned
            }
        }
    }

    /**
     * Bundles the three inputs so headerTitle reacts to a change in any of them.
     */
    val dayLessons = LiveDataCombiner.combineThree(
        timetableInput,
        holidaysByPlanner,
        dateInput
    ) { timetable, holidays, date ->
        Triple(timetable, holidays, date)
    }

    val headerTitle = dayLessons.map { triple ->
        val (timetable, holidays, date) = triple
        // Returns an empty title until both holidays and a date are known.
        if (holidays == null || date == null) {
            return@map ""
        }
        // Only weekly timetables with more than one week show a week label; otherwise the full
        // month name is used.
        if (timetable != null && timetable.type == Timetable.Type.WEEKLY && timetable.weekCount > 1) {
            val weekIndex = TimetableUtils.getWeekIndex(
                date,
                timetable,
                TimetableUtils.getStartOfWeek(application),
                holidays
            )
            // A negative week index falls back to the full month name instead of indexing
            // weekNames.
            if (weekIndex < 0) {
                return@map StringUtils.capitalize(monthFormatter.format(date))
            }
            // A non-blank custom week name wins over the generated label; for week 1 of 2 with a
            // blank name, formatWeekLabel builds the label, which follows the short month name and
            // a bullet.
            val custom = timetable.weekNames[weekIndex]
            val weekLabel = if (custom.isNullOrBlank()) {
                TimetableUtils.formatWeekLabel(application, weekIndex, timetable.weekCount, true)
            } else {
                custom
            }
            val monthLabel = StringUtils.capitalize(shortMonthFormatter.format(date))
            "$monthLabel  •  $weekLabel"
        } else {
            StringUtils.capitalize(monthFormatter.format(date))
        }
    }

    private val timetablesByPlanner = plannerInput.switchMap { planner ->
        planner?.let { timetableRepository.getTimetablesLiveData(it.id) }
    }

    // Deletes the timetable; a shared timetable is deleted by its owner and left by anyone else
    suspend fun validateTimetableAccess(timetable: Timetable): ApiError? {
        // Shared timetables need a signed-in user; without a uid, ERROR_ILLEGAL_ROLE is returned
        // before any repository call, and otherwise the repository's own result is returned
        // unchanged.
        if (timetable is CollaborativeTimetable) {
            val user = FirebaseAuth.getInstance().currentUser
            val uid = user?.uid ?: return ApiError.ERROR_ILLEGAL_ROLE
            val collabId = timetable.id
            return if (timetable.isOwner(uid)) {
                collaborativeTimetableRepository.deleteTimetable(collabId)
            } else {
                collaborativeTimetableRepository.quitTimetable(collabId)
            }
        }
        // For a local timetable, the boolean result becomes null on success and ERROR_UNKNOWN on
        // failure.
        val deleted = timetableRepository.deleteTimetable(timetable)
        if (deleted) return null
        return ApiError.ERROR_UNKNOWN
    }

    /**
     * Assigns value directly, so it must be called on the main thread, as must the other setters.
     */
    fun setDate(date: LocalDate?) {
        dateInput.value = date
    }

    fun getSelectedDateProperty(): LiveData<LocalDate> = selectedDate

    fun setSelectedDate(selectedDate: LocalDate) {
        this.selectedDate.value = selectedDate
    }

    fun setPlanner(planner: Planner?) {
        plannerInput.value = planner
    }

    fun setTimetable(timetable: Timetable?) {
        timetableInput.value = timetable
    }
}
