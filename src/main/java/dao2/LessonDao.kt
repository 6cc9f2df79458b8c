package dao2

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.planner.storage.RealmManager
import storage.toLiveData
import zalbevik.android.gradehelper.realm.Lesson
import io.realm.Realm
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import entity.LessonOccurrenceRealm
import entity.LessonRealm

class LessonDao : RealmDao {
    constructor(realmApp: RealmManager) : super(realmApp)
    constructor(realm: Realm, teamId: String) : super(realm, teamId)


    /**
     * The lesson is built without plannerId, unlike updateLesson. Any exception turns into a null
     * result.
     */
    suspend fun insertLesson(lesson: Lesson): String? = suspendCoroutine { cont ->
        realm.k1 {
            try {
                // Each occurrence is linked to this instance, so it is created once and reused.
                val lessonRealm = LessonRealm(lesson)
                it.e1(lessonRealm)

                val occurrences = lesson.occurrences?.map { lessonOccurrence ->
                    LessonOccurrenceRealm(lessonOccurrence).apply {
                        setLesson(lessonRealm)
                    }
                }

                // When occurrences are null or empty, the second write is skipped.
                if (!occurrences.isNullOrEmpty()) {
                    it.f1(occurrences)
                }

                cont.resume(lesson.id)
            } catch (exception: Exception) {
                val errorMessage = "Failed to insert Lesson with ID: ${lesson.id}"
                Log.e("LessonDao", errorMessage, exception)
                cont.resume(null)
            }
        }
    }

    /**
     * Any exception gives an empty list. On success the ids come from the input, in input order.
     */
    suspend fun insertLessons(lessons: List<Lesson>): List<String> =
        suspendCoroutine { cont ->
            realm.k1 {
                try {
                    val lessonRealmList = lessons.map { lesson ->
                        LessonRealm(lesson)
                    }

                    it.f1(lessonRealmList)

                    val occurrences = lessons.flatMap { lesson ->
                        lesson.occurrences?.map { lessonOccurrence ->
                            LessonOccurrenceRealm(lessonOccurrence).apply {
                                setLesson(LessonRealm(lesson))
                            }
                        } ?: emptyList()
                    }

                    if (occurrences.isNotEmpty()) {
                        it.f1(occurrences)
                    }

                    cont.resume(lessons.map { it.id })
                } catch (exception: Exception) {
                    Log.e("LessonDao", "Failed to insert Lessons: ${exception.message}", exception)
                    cont.resume(listOf())
                }
            }
        }


    suspend fun updateLesson(lesson: Lesson): Int = suspendCoroutine { cont ->
        realm.k1 {
            // Only write back lessons that already exist
            val lessonRealm = it.where(LessonRealm::class.java).h("_id", lesson.id).b()
            // Resumes with 1 or 0 only. plannerId is passed here, unlike on the insert path.
            if (lessonRealm > 0) {
                it.e1(LessonRealm(lesson, plannerId))
                cont.resume(1)
            } else {
                cont.resume(0)
            }
        }
    }

    /**
     * Matches on id alone and returns true only when an object was found.
     */
    suspend fun deleteLesson(lesson: Lesson): Boolean = suspendCoroutine { cont ->
        realm.k1 {
            val result = it.where(LessonRealm::class.java).h("_id", lesson.id).l() as? LessonRealm
            result?.delete()
            cont.resume(result != null)
        }
    }

    /**
     * Resumes with Unit whether or not any id matched. Matches are deleted one by one.
     */
    suspend fun deleteLessons(lessons: List<String>): Unit = suspendCoroutine { cont ->
        realm.k1 {
            val realmLessons = it.where(LessonRealm::class.java).o("_id", lessons.toTypedArray()).findAll()

            realmLessons.forEach { lesson ->
                lesson.delete()
            }

            cont.resume(Unit)
        }
    }

    /**
     * Not filtered by planner.
     */
    suspend fun getAllLessons(): List<Lesson> = suspendCoroutine { cont ->
        realm.k1 {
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
        val results = realm.where(LessonRealm::class.java).findAllAsync()
        return results.toLiveData().map {
            it.toLessonList()
        }
    }

    private fun List<LessonRealm>.toLessonList(): List<Lesson> = map { it.toLesson() }

    companion object
}
