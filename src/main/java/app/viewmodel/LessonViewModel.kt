/*
 * Keeps the selected lesson's id, occurrence id, date and timetable as LiveData inputs, set
 * through setLessonDetails and setTimetable. From these it derives the selected lesson: the lesson
 * observed in the local timetable, or else the matching lesson from the collaborative repository.
 * The lesson is exposed with its date, its name and its occurrences. saveLesson and
 * addLessonException read the current input values directly, so they return false until the needed
 * inputs have been set.
 */
package app.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap

import app.livedata.LiveDataCombiner
import app.repository.CollaborativeRepository
import app.repository.LessonOccurrenceRepo
import app.repository.LessonRepository
import app.timetable.LessonWithOccurrenceIdAndDate
import dates.toKey

import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLesson
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLessonOccurrence
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonInstanceException
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Timetable

import java.time.LocalDate

class LessonViewModel(
    application: Application,
    private val lessonRepository: LessonRepository,
    private val lessonOccurrenceRepository: LessonOccurrenceRepo,
    private val collaborativeTimetableRepository: CollaborativeRepository,
) : AndroidViewModel(application) {
    private val plannerData: MutableLiveData<Planner> = MutableLiveData()
    private val timetableData: MutableLiveData<Timetable> = MutableLiveData()
    /**
     * setLessonDetails sets these three inputs together. The suspend methods read their current
     * values instead of observing them.
     */
    private val lessonIdData: MutableLiveData<String?> = MutableLiveData()
    private val occurrenceIdData: MutableLiveData<String?> = MutableLiveData()
    private val dateData: MutableLiveData<LocalDate?> = MutableLiveData()

    /**
     * Pairs the timetable with the lesson id for the switchMap below, which needs both to pick the
     * lesson to observe.
     */
    private val timetableWithIdData = LiveDataCombiner.combineTwo(timetableData, lessonIdData) { timetable, id ->
        TimetableWithId(timetable, id)
    }

    /**
     * The lesson is observed only when both a timetable id and a lesson id are known. Otherwise
     * switchMap gets null and has no source to follow.
     */
    private val collaborativeLessonData = timetableWithIdData.switchMap {
        val timetableId = it.timetable?.id
        val lessonId = it.lessonId
        if (timetableId != null && lessonId != null) {
            lessonRepository.observeLesson(timetableId, lessonId)
        } else {
            null
        }
    }

    /**
     * Searches the collaborative lessons, converted from a flow to LiveData, for the selected id.
     * The result is null when the list is null or no lesson matches.
     */
    private val matchingCollaborativeLessonData = LiveDataCombiner.combineTwo(
        lessonIdData,
        collaborativeTimetableRepository.lessonsWithOccurrences.asLiveData()
    ) { id, lessons ->
        return@combineTwo lessons?.find {
            it.id == id
        }
    }

    /**
     * A lesson from the local timetable takes priority. The collaborative match is used only when
     * the local result is null, for example when the selected id exists only in the collaborative
     * list.
     */
    private val _lessonWithDateLiveData = LiveDataCombiner.combineThree(
        collaborativeLessonData,
        matchingCollaborativeLessonData,
        dateData
    ) { lesson, collaborativeLesson, date ->
        return@combineThree LessonWithDate(lesson ?: collaborativeLesson, date)
    }

    /**
     * Both the occurrences and the name are null when no lesson was resolved for the current
     * selection.
     */
    private val _lessonInstancesLiveData = _lessonWithDateLiveData.map {
        it.lesson?.occurrences
    }
    private val _lessonNameLiveData = _lessonWithDateLiveData.map {
        it.lesson?.name
    }

    /**
     * Each assignment is a separate setValue, which must run on the main thread. Combined
     * observers can therefore see the new lesson id paired with the previous date before the last
     * line runs.
     */
    fun setLessonDetails(lesson: LessonWithOccurrenceIdAndDate) {
        lessonIdData.value = lesson.lesson.id
        occurrenceIdData.value = lesson.occurrenceId
        dateData.value = lesson.date
    }

    fun setPlanner(planner: Planner) {
        plannerData.value = planner
    }

    fun setTimetable(timetable: Timetable) {
        timetableData.value = timetable
    }

    /**
     * Returns false when the timetable id, the lesson id or the lesson itself is missing. Otherwise
     * the repository result is returned.
     */
    suspend fun saveLesson(): Boolean {
        val timetableId = timetableData.value?.id ?: return false
        val lessonId = lessonIdData.value ?: return false
        // Look the lesson up locally first, then in the collaborative timetable
        val lesson = lessonRepository.findLesson(timetableId, lessonId)
            ?: collaborativeTimetableRepository.getLesson(lessonId)
            ?: return false

        // A collaborative lesson is updated with only its collaborative occurrences and their ids;
        // null occurrences become empty lists. A local lesson counts as saved when the repository
        // returns a non-null result.
        return if (lesson is CollaborativeLesson) {
            val occurrences = lesson.occurrences.orEmpty().filterIsInstance<CollaborativeLessonOccurrence>()
            lessonRepository.updateCollaborativeLesson(lesson, occurrences, occurrences.map { it.id })
        } else {
            lessonRepository.saveLesson(lesson) != null
        }
    }

    /**
     * Needs a date, a timetable id and an occurrence id. Returns false if any of them, or the
     * occurrence, is missing.
     */
    suspend fun addLessonException(): Boolean {
        val date = dateData.value ?: return false
        val timetableId = timetableData.value?.id ?: return false
        val occurrenceId = occurrenceIdData.value ?: return false

        // Uses the same lookup order as saveLesson: the local occurrence first, then the
        // collaborative one.
        val occurrence = lessonOccurrenceRepository.getOccurrenceById(occurrenceId)
            ?: collaborativeTimetableRepository.getOccurrence(occurrenceId)
            ?: return false

        // Add an exception for the selected date to a copy of the occurrence's exceptions
        val exceptions = occurrence.exceptions?.toMutableMap() ?: mutableMapOf()
        // The entry is keyed by date.toKey(), so a second call for the same date overwrites it.
        // The entry marks the occurrence as rescheduled, not cancelled, with the selected date as
        // the new date.
        exceptions[date.toKey().toString()] = LessonInstanceException(
            isCancelled = false,
            isRescheduled = true,
            newDate = date
        )
        // Assigns the copied map back onto the occurrence object before either save path uses it.
        occurrence.exceptions = exceptions

        // Only the collaborative update takes the (collaborative) timetable id.
        return if (occurrence is CollaborativeLessonOccurrence) {
            lessonOccurrenceRepository.updateCollaborativeOccurrence(timetableId, occurrence)
        } else {
            lessonOccurrenceRepository.saveOccurrence(occurrence)
        }
    }

    /**
     * This is a snapshot of the current value, not an observed one. It is null before
     * setLessonDetails runs.
     */
    val lessonId: String? get() = lessonIdData.value
    val lessonWithDateLiveData: LiveData<LessonWithDate> get() = _lessonWithDateLiveData
    val lessonNameLiveData: LiveData<String?> get() = _lessonNameLiveData
    val lessonInstancesLiveData get() = _lessonInstancesLiveData

    /**
     * Returns true only when the selected occurrence is present in the current lesson and has at
     * least one exception. A missing lesson, a missing occurrence, or a null or empty map all give
     * false.
     */
    fun isLessonModified(): Boolean {
        return lessonWithDateLiveData.value?.lesson?.occurrences
            ?.firstOrNull { it.id == occurrenceIdData.value }?.let {
                !it.exceptions.isNullOrEmpty()
            } ?: false
    }

    /**
     * Either field may be null; the switchMap treats a null in either one as nothing to observe.
     */
    private inner class TimetableWithId(val timetable: Timetable?, val lessonId: String?)
}
