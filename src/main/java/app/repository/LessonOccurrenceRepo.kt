/*
 * Routes lesson-occurrence writes either to Firestore, under a synced planner's lessonOccurrences
 * collection, or to the local DAO, depending on the inherited syncState flag at the moment of the
 * call. Each public save or replace method then calls scheduleOneTimeSync, whichever branch ran
 * and whatever it returned. Reads never touch Firestore or the DAO directly: they filter the
 * current value of the occurrence flow taken from lessonRepo. Collaborative occurrences use a
 * separate timetable-based path and are written only to Firestore, with an awaited update.
 */
package app.repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLessonOccurrence
import zalbevik.android.gradehelper.data.firestore.model.FirestoreLessonOccurrence
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import dao2.LessonOccurrenceDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.tasks.await

class LessonOccurrenceRepo
    constructor(
        context: Context,
        private val lessonRepo: LessonRepository,
        private val lessonOccurrenceDao: LessonOccurrenceDao,
        externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    ) : BaseRepository(context, externalScope) {
        // The lookup methods below read this flow's current value: the local occurrences, or the
        // remote ones while sync is on.
        private val lessonsFlow = lessonRepo.allOccurrencesFlow

        companion object

        // Pairs an occurrence with its lesson so the bulk Firestore write can reach the planner id
        // through lesson.timetable.planner without a second lookup.
        data class LessonOccurrenceWithLesson(
            val occurrence: LessonOccurrence,
            val lesson: Lesson,
        )

        private fun replaceOccurrencesInFirestore(
            list: List<LessonOccurrence>,
            lesson: Lesson,
        ): Boolean {
            /**
             * The planner id is part of the Firestore path, so without one the method returns
             * false before building any write.
             */
            val plannerId = lesson.timetable?.planner?.id ?: return false
            return try {
                val collection =
                    firestore
                        .collection("syncedPlanners")
                        .document(plannerId)
                        .collection("lessonOccurrences")
                // The deletes and the sets go into one batch, so the lesson's old remote documents
                // and the new list are committed together. If getRemoteOccurrences returns null,
                // nothing is deleted and only the sets are written.
                val batch = firestore.batch()
                // Delete all existing occurrences for the lesson
                lessonRepo.getRemoteOccurrences()
                    ?.filter { it.lessonId == lesson.id }
                    ?.map { it.id }
                    ?.forEach { occurrenceId ->
                        batch.delete(collection.document(occurrenceId))
                    }
                // Insert the new occurrences
                list.forEach { occurrence ->
                    val firestoreOccurrence =
                        FirestoreLessonOccurrence(occurrence).apply {
                            // The lessonId is overwritten with the target lesson's id, so every
                            // item in list is stored under this lesson whatever its own lessonId
                            // field held.
                            lessonId = lesson.id
                        }
                    batch.set(
                        collection.document(occurrence.id),
                        firestoreOccurrence.toMap(plannerId),
                    )
                }
                // The returned Task is not awaited, so true means the batch was built and handed
                // to commit. The catch only sees exceptions thrown while building it.
                batch.commit()
                true
            } catch (e: Exception) {
                Log.e("LessonOccurrenceRepo", "Error replacing lesson occurrences", e)
                false
            }
        }

        private fun updateOccurrenceInFirestore(occurrence: LessonOccurrence): Boolean {
            // The planner is found by looking up the lesson in the current value of
            // allLessonsFlow. If that lesson is not loaded yet or has no planner, the result is
            // false.
            val lessonId = occurrence.lessonId ?: return false
            val plannerId =
                lessonRepo.allLessonsFlow.value
                    .firstOrNull { it.id == lessonId }
                    ?.timetable
                    ?.planner
                    ?.id ?: return false
            return try {
                val docRef =
                    firestore
                        .collection("syncedPlanners")
                        .document(plannerId)
                        .collection("lessonOccurrences")
                        .document(occurrence.id)
                val fsOccurrence = FirestoreLessonOccurrence(occurrence)
                // set writes the whole document, creating it if absent. It is not awaited, so as
                // above, true only reports that the write was issued.
                docRef.set(fsOccurrence.toMap(plannerId))
                true
            } catch (e: Exception) {
                Log.e("LessonOccurrenceRepo", "Error updating lesson occurrence", e)
                false
            }
        }

        // The document sits under its lesson inside the collaborative timetable, so both ids are
        // needed. update is awaited and fails on a missing document, so false covers that case as
        // well as network or permission errors.
        suspend fun updateCollaborativeOccurrence(
            timetableId: String,
            occurrence: CollaborativeLessonOccurrence,
        ): Boolean {
            val lessonId = occurrence.lessonId ?: return false
            return try {
                Firebase.firestore
                    .collection("collaborativeTimetables")
                    .document(timetableId)
                    .collection("collaborativeLessons")
                    .document(lessonId)
                    .collection("collaborativeLessonOccurrences")
                    .document(occurrence.id)
                    .update(occurrence.toMap(timetableId))
                    .await()
                true
            } catch (e: Exception) {
                Log.e("LessonOccurrenceRepo", "Error updating collaborative lesson occurrence", e)
                false
            }
        }

        private suspend fun writeOccurrencesToFirestore(
            list: List<LessonOccurrenceWithLesson>,
            skipWait: Boolean,
        ): List<String?> {
            // Pre-compute all (docRef, map) pairs.
            val entries =
                list.mapNotNull { item ->
                    val planner =
                        item.lesson.timetable?.planner
                            ?: return@mapNotNull null
                    // Each entry is a pair of document reference and field map. Items whose lesson
                    // has no planner were already dropped by mapNotNull and are absent from the
                    // returned ids.
                    firestore
                        .collection("syncedPlanners")
                        .document(planner.id)
                        .collection("lessonOccurrences")
                        .document(item.occurrence.id) to
                        FirestoreLessonOccurrence(item.occurrence).toMap(planner.id)
                }

            // Write in batches of 400, one after another.
            // When skipWait is true, commits are fired without awaiting each result.
            val insertedIds = mutableListOf<String>()

            // Firestore caps a batch at 500 writes, so entries go out in chunks of 400. For
            // example, 950 entries give batches of 400, 400 and 150. Ids are added after every
            // chunk, except one whose awaited commit threw; that error is logged.
            entries.chunked(400).forEach { chunk ->
                val batch = firestore.batch()
                chunk.forEach { (docRef, map) -> batch.set(docRef, map) }
                if (skipWait) {
                    batch.commit()
                } else {
                    try {
                        batch.commit().await()
                    } catch (e: Exception) {
                        Log.e("LessonOccurrenceRepo", "Error inserting lesson occurrences to Firestore", e)
                        // Only this chunk is skipped: its ids are never added, and later chunks
                        // are still attempted.
                        return@forEach
                    }
                }
                // With skipWait the commit was not awaited, so these ids are recorded without
                // knowing whether the write succeeded.
                insertedIds += chunk.map { (docRef, _) -> docRef.id }
            }
            return insertedIds
        }

        // Hands the list to the DAO's insertOccurrences and returns whatever id list it yields.
        private suspend fun deleteOccurrences(list: List<LessonOccurrence>): List<String?> =
            lessonOccurrenceDao.insertOccurrences(list)

        // The DAO receives the lesson id alongside the list and returns its own success flag.
        private suspend fun replaceOccurrencesInDao(
            list: List<LessonOccurrence>,
            lesson: Lesson,
        ): Boolean = lessonOccurrenceDao.insertOccurrencesForLesson(list, lesson.id)

        // Saves one occurrence to Firestore while sync is on, otherwise locally. A sync is
        // scheduled even when the write returned false.
        suspend fun saveOccurrence(occurrence: LessonOccurrence): Boolean {
            val result =
                if (syncState.value) {
                    updateOccurrenceInFirestore(occurrence)
                } else {
                    saveOccurrenceLocally(occurrence)
                }
            scheduleOneTimeSync()
            return result
        }

        /**
         * Inserts a list of lesson occurrences into the database.
         * If [skipWait] is true, the function will not wait for the completion of the insert operation.
         */
        suspend fun saveOccurrences(
            list: List<LessonOccurrenceWithLesson>,
            skipWait: Boolean = true,
        ): List<String?> {
            val result =
                if (syncState.value) {
                    writeOccurrencesToFirestore(list, skipWait)
                } else {
                    // In the local branch only the occurrences are passed on. The lessons and
                    // skipWait are not used.
                    deleteOccurrences(list.map { it.occurrence })
                }
            scheduleOneTimeSync()
            return result
        }

        // Replaces every occurrence of one lesson with list, remotely or in the DAO depending on
        // sync state. The sync is scheduled after the attempt either way.
        suspend fun replaceOccurrences(
            list: List<LessonOccurrence>,
            lesson: Lesson,
        ): Boolean {
            val result =
                if (syncState.value) {
                    replaceOccurrencesInFirestore(list, lesson)
                } else {
                    replaceOccurrencesInDao(list, lesson)
                }
            scheduleOneTimeSync()
            return result
        }

        // The DAO result is treated as a count or row id, so any value above zero means success;
        // for example, 1 gives true and 0 gives false.
        suspend fun saveOccurrenceLocally(occurrence: LessonOccurrence): Boolean =
            lessonOccurrenceDao.insertOccurrence(occurrence) > 0

        // Delegates straight to lessonRepo, so the caller picks the source instead of the current
        // sync state.
        fun queryLessonOccurrences(source: SyncSource): List<LessonOccurrence> = lessonRepo.getOccurrencesBySource(source)

        // This reads a snapshot of the flow's current value. Before the flow holds any
        // occurrences, every lookup returns null.
        fun getOccurrenceById(occurrenceId: String): LessonOccurrence? = lessonsFlow.value.firstOrNull { it.id == occurrenceId }

        fun getOccurrencesForLesson(lessonId: String): List<LessonOccurrence> = lessonsFlow.value.filter { it.lessonId == lessonId }

        // in on a List is a linear scan, so n occurrences and m ids cost about n times m
        // comparisons.
        fun getOccurrencesForLessons(lessonIdList: List<String>): List<LessonOccurrence> = lessonsFlow.value.filter { it.lessonId in lessonIdList }

        // combine recomputes whenever either the lessons or the occurrences emit. asLiveData
        // collects only while the LiveData has active observers.
        fun observeOccurrencesByTimetable(timetableId: String): LiveData<List<LessonOccurrence>> =
            combine(lessonRepo.allLessonsFlow, lessonsFlow) { lessons, occurrences ->
                val lessonIds = lessons.filter { it.timetable?.id == timetableId }.map { it.id }
                // An occurrence whose lessonId is null never matches, because lessonIds holds only
                // the ids of lessons in this timetable.
                occurrences.filter { it.lessonId in lessonIds }
            }.asLiveData()
    }
