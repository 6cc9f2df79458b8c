/*
 * Persists and reads Lesson records in Realm through LessonRealm objects, writing each lesson's
 * occurrences as separate LessonOccurrenceRealm objects linked back to their lesson. Every
 * suspending method runs one executeTransaction inside suspendCoroutine and resumes from within
 * the transaction block. Inserts and updateLesson attach the inherited ownerId, and lookups match
 * on "_id". observeAll exposes an asynchronous query of all lessons as LiveData through liveQuery.
 */
package dao2

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.planner.storage.RealmManager
import app.planner.storage.toLiveData
import zalbevik.android.gradehelper.realm.Lesson
import io.realm.Realm
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import entity.LessonOccurrenceRealm
import entity.LessonRealm

class LessonDao : RealmDao {
    constructor(realmApp: RealmManager) : super(realmApp)
    constructor(realm: Realm, teamId: String?) : super(realm, teamId)


    /**
     * The lesson is stamped with the DAO's owner id, as in updateLesson. Any exception turns into
     * a null result.
     */
    suspend fun insertLesson(lesson: Lesson): String? = suspendCoroutine { cont ->
        realm.executeTransaction {
            try {
                val lessonRealm = LessonRealm(lesson, ownerId)
                it.copyToRealmOrUpdate(lessonRealm)

                // Each occurrence links to lessonRealm, the unmanaged instance passed to
                // copyToRealmOrUpdate rather than its return value; a null occurrences list yields
                // null here.
                val occurrences = lesson.occurrences?.map { lessonOccurrence ->
                    LessonOccurrenceRealm(lessonOccurrence).apply {
                        this.lesson = lessonRealm
                    }
                }

                // Both a null and an empty occurrences list skip the second insert, so a lesson
                // without occurrences is written alone.
                if (!occurrences.isNullOrEmpty()) {
                    it.insertOrUpdate(occurrences)
                }

                cont.resume(lesson.id)
            } catch (exception: Exception) {
                val errorMessage = "Failed to insert Lesson with ID: ${lesson.id}"
                Log.e("LessonDao", errorMessage, exception)
                cont.resume(null)
            }
        }
    }

    suspend fun insertLessons(lessons: List<Lesson>): List<String> =
        suspendCoroutine { cont ->
            realm.executeTransaction {
                try {
                    val lessonRealmList = lessons.map { lesson ->
                        LessonRealm(lesson, ownerId)
                    }

                    it.insertOrUpdate(lessonRealmList)

                    // For example, lessons with 3 and with null occurrences give 3 occurrence
                    // objects, and the resumed id list still has 2 entries.
                    val occurrences = lessons.flatMap { lesson ->
                        lesson.occurrences?.map { lessonOccurrence ->
                            LessonOccurrenceRealm(lessonOccurrence).apply {
                                // Each occurrence gets a new LessonRealm built from the same
                                // lesson and ownerId, so it carries the same _id as that lesson's
                                // entry in lessonRealmList.
                                this.lesson = LessonRealm(lesson, ownerId)
                            }
                        } ?: emptyList()
                    }

                    if (occurrences.isNotEmpty()) {
                        it.insertOrUpdate(occurrences)
                    }

                    cont.resume(lessons.map { it.id })
                } catch (exception: Exception) {
                    Log.e("LessonDao", "Failed to insert Lessons: ${exception.message}", exception)
                    cont.resume(listOf())
                }
            }
        }


    suspend fun updateLesson(lesson: Lesson): Int = suspendCoroutine { cont ->
        realm.executeTransaction {
            // Only write back lessons that already exist
            val lessonRealm = it.where(LessonRealm::class.java).equalTo("_id", lesson.id).count()
            // Resumes with 1 or 0 only.
            if (lessonRealm > 0) {
                // Unlike the inserts, this writes no LessonOccurrenceRealm objects of its own.
                it.copyToRealmOrUpdate(LessonRealm(lesson, ownerId))
                cont.resume(1)
            } else {
                cont.resume(0)
            }
        }
    }

    suspend fun deleteLesson(lesson: Lesson): Boolean = suspendCoroutine { cont ->
        realm.executeTransaction {
            val result = it.where(LessonRealm::class.java).equalTo("_id", lesson.id).findFirst() as? LessonRealm
            // delete() is LessonRealm's own method rather than deleteFromRealm; true is resumed
            // only when a lesson with the id was found.
            result?.delete()
            cont.resume(result != null)
        }
    }

    suspend fun deleteLessons(lessons: List<String>): Unit = suspendCoroutine { cont ->
        realm.executeTransaction {
            val realmLessons = it.where(LessonRealm::class.java).`in`("_id", lessons.toTypedArray()).findAll()

            realmLessons.forEach { lesson ->
                lesson.delete()
            }

            // Resumes with Unit whatever the number of matches, including none.
            cont.resume(Unit)
        }
    }

    suspend fun getAllLessons(): List<Lesson> = suspendCoroutine { cont ->
        realm.executeTransaction {
            // All stored lessons are converted with toLesson inside the transaction, without any
            // owner filter.
            val result = it.where(LessonRealm::class.java).findAll()
                .map { lessonRealm ->
                    lessonRealm.toLesson()
                }
            cont.resume(result)
        }
    }

    fun observeAll() = liveQuery { realm ->
        findAllLiveData(realm)
    }

    private fun findAllLiveData(realm: Realm): LiveData<List<Lesson>> {
        // findAllAsync results are filled in the background; map converts each list emitted by
        // toLiveData via toLessonList.
        val results = realm.where(LessonRealm::class.java).findAllAsync()
        return results.toLiveData().map {
            it.toLessonList()
        }
    }

    private fun List<LessonRealm>.toLessonList(): List<Lesson> = map { it.toLesson() }

    companion object
}
