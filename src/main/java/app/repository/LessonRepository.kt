package app.repository

import app.livedata.StateWrapper
import app.planner.dao.RemoteLessonDao
import app.planner.storage.lessonDao
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.realm.Timetable
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LessonRepository(
        private val scope: CoroutineScope,
        private val remoteLessonDao: RemoteLessonDao,
        syncEnabled: Flow<Boolean>,
        localLessons: Flow<List<LessonWithIds>?>,
        localLessonOccurrences: Flow<List<LessonOccurrence>?>,
        remoteLessonOccurrences: Flow<List<LessonOccurrence>?>,
        timetables: Flow<List<Timetable>?>,
        subjects: Flow<List<Subject>?>,
        teachers: Flow<List<Teacher>?>,
        userId: Flow<String>,
        syncState: Flow<StateWrapper>,
        activeTimetableName: Flow<String>
) : FirestoreRepository<LessonWithIds>() {

    /**
     * Starts as null and is only filled by snapshots from startTimetableSync; while sync is
     * enabled, selectOptionalList turns this null into an empty list.
     */
    private val remoteLessons = MutableStateFlow<List<LessonWithIds>?>(null)

    // Lessons joined with their occurrences, timetable, subject and teacher; null until every source is loaded
    private val lessonsDetails: Flow<List<Lesson>?> = combine(
            combine(syncEnabled, localLessons, remoteLessons) { enabled, local, remote ->
                selectOptionalList(enabled, local, remote)
            },
            combine(syncEnabled, localLessonOccurrences, remoteLessonOccurrences) { enabled, local, remote ->
                selectOptionalList(enabled, local, remote)
            },
            timetables,
            subjects,
            teachers
    ) { lessonsWithIds, lessonOccurrences, timetableList, subjectList, teacherList ->
        LessonMapper().buildLessons(
                lessonsWithIds,
                lessonOccurrences,
                timetableList,
                subjectList,
                teacherList
        )
    }

    /**
     * The init block below must stay after these properties, because Kotlin runs initializers in
     * declaration order and runDelayedSync reads lessonsDetails.
     */
    private val delayedSyncAction = DelayedSyncAction(this)

    init {
        scope.launch { with(delayedSyncAction) { runDelayedSync() } }
        scope.launch { observeActivatedTimetable(syncEnabled, userId, syncState, activeTimetableName) }
    }

    fun getTimetableLessonsDetails(timetableId: String): Flow<List<Lesson>> {
        // filterNotNull hides the loading state, so callers only get fully joined lists.
        return TimetableLessonFlow(lessonsDetails.filterNotNull(), timetableId)
    }

    fun getLessonDetails(subjectId: String, timetableId: String): Flow<Lesson?> {
        return LessonFinderFlow(lessonsDetails.filterNotNull(), subjectId, timetableId)
    }

    private class LessonMapper {
        /**
         * Returns null if any input list is null, so callers wait until every source is loaded.
         * Occurrences are grouped by lessonId, and lessons for which resolveLesson returns null
         * are dropped.
         */
        suspend fun buildLessons(
                lessonsWithIds: List<LessonWithIds>?,
                lessonOccurrences: List<LessonOccurrence>?,
                timetables: List<Timetable>?,
                subjects: List<Subject>?,
                teachers: List<Teacher>?
        ) = timetables?.associateBy({ it.id }) { it }?.let { fkTimetable ->
            subjects?.associateBy({ it.id }) { it }?.let { fkSubject ->
                teachers?.associateBy({ it.id }) { it }?.let { fkTeacher ->
                    lessonOccurrences?.groupBy { it.lessonId } ?.let { fkLessonOccurrence ->
                        lessonsWithIds?.mapNotNull { lesson ->
                            lesson.resolveLesson(
                                    fkLessonOccurrence,
                                    fkTimetable,
                                    fkSubject,
                                    fkTeacher
                            )
                        }
                    }
                }
            }
        }
    }

    private class DelayedSyncAction(private val repository: LessonRepository) {
        suspend fun CoroutineScope.runDelayedSync() {
            // Write lessons to Realm once updates have settled
            repository.lessonsDetails
                    .debounce(1000L)
                    .collect(RealmWriteAction())
        }

        private class RealmWriteAction: FlowCollector<List<Lesson>?> {
            override suspend fun emit(lessons: List<Lesson>?) { writeLessons(lessons) }
            private suspend fun writeLessons(lessons: List<Lesson>?) {
                // A null (still loading) list is skipped rather than written as empty.
                lessons?.let {
                    // A Realm instance is opened for each write and closed afterwards.
                    val realm = Realm.getDefaultInstance()
                    lessonDao(realm).insertLessons(it)
                    realm.close()
                }
            }
        }
    }

    private class TimetableLessonFlow(
            private val source: Flow<List<Lesson>>,
            private val timetableId: String
    ) : Flow<List<Lesson>> {
        override suspend fun collect(collector: FlowCollector<List<Lesson>>) {
            filterLessons(collector)
        }

        private suspend fun filterLessons(collector: FlowCollector<List<Lesson>>) {
            source.collect(TimetableLessonCollector(collector, timetableId))
        }

        private class TimetableLessonCollector(
                private val collector: FlowCollector<List<Lesson>>,
                private val timetableId: String
        ) : FlowCollector<List<Lesson>> {
            override suspend fun emit(lessons: List<Lesson>) {
                val filteredLessons = lessons.filter { lesson ->
                    lesson.timetable?.id == timetableId
                }
                collector.emit(filteredLessons)
            }
        }
    }

    private class LessonFinderFlow(
            private val source: Flow<List<Lesson>>,
            private val subjectId: String,
            private val timetableId: String
    ) : Flow<Lesson?> {
        override suspend fun collect(collector: FlowCollector<Lesson?>) {
            findLesson(collector)
        }

        private suspend fun findLesson(collector: FlowCollector<Lesson?>) {
            source.collect(LessonFinderCollector(collector, subjectId, timetableId))
        }

        private class LessonFinderCollector(
                private val collector: FlowCollector<Lesson?>,
                private val subjectId: String,
                private val timetableId: String
        ) : FlowCollector<List<Lesson>> {
            override suspend fun emit(lessons: List<Lesson>) {
                // Takes the first match; null is emitted for every upstream list that has no
                // matching lesson.
                val lesson = lessons.find { lesson ->
                    lesson.subjectId == subjectId &&
                    lesson.timetable?.id == timetableId
                }
                collector.emit(lesson)
            }
        }
    }

    private suspend fun updateRemoteLessons(lessons: List<LessonWithIds>) {
        remoteLessons.emit(lessons)
    }

    private suspend fun observeActivatedTimetable(
            syncEnabled: Flow<Boolean>,
            userId: Flow<String>,
            syncState: Flow<StateWrapper>,
            activeTimetableName: Flow<String>
    ) {
        val extractor = NonBlankStringSelector()
        // userId and syncState are not used by the selector, but a change in either re-emits the
        // same name, so startTimetableSync runs again.
        combine(syncEnabled, userId, syncState, activeTimetableName) { enabled, id, state, name ->
            extractor.selectNonBlank(enabled, id, state, name)
        }.collect(NullableNameConsumer(this))
    }

    private class NonBlankStringSelector {
        suspend fun selectNonBlank( predicate: Boolean,
                                    no: String,
                                    yes: StateWrapper,
                                    yesValue: String ): String? {
            // Returns the active timetable name only when sync is enabled and the name is not
            // blank; otherwise null, which stops the listener.
            return yesValue.takeIf { predicate && !it.isBlank() }
        }
    }

    private class NullableNameConsumer(private val repository: LessonRepository) : FlowCollector<String?> {
        override suspend fun emit(timetableName: String?) {
            if (timetableName != null) {
                repository.startTimetableSync(timetableName)
            } else {
                repository.stopTimetableSync()
            }
        }
    }

    private fun startTimetableSync(timetableName: String) {
        // Each snapshot is parsed twice, once for the in-memory flow on Main and once for
        // remoteLessonDao; the two launches are not ordered relative to each other.
        startListening(timetableName) { snapshot ->
            scope.launch {
                withContext(Dispatchers.Main) {
                    updateRemoteLessons(parseDocumentChanges(snapshot.documentChanges))
                }
            }
            scope.launch {
                val lessons = parseDocumentChanges(snapshot.documentChanges)
                remoteLessonDao.insertAll(lessons)
            }
        }
    }

    private fun stopTimetableSync() {
        stopListening()
    }

    /* Helper methods */

    /**
     * Returns the remote list (empty if missing) when [predicate] is true, else the local list.
     */
    private fun <T> selectOptionalList(predicate: Boolean,
                                       no: List<T>?,
                                       yes: List<T>?
    ): List<T>? = if (predicate) yes ?: emptyList() else no
}
