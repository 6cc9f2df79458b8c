package zalbevik.android.gradehelper.data.firestore.model

import com.google.firebase.firestore.DocumentSnapshot
import zalbevik.android.gradehelper.realm.Lesson

/**
 * A lesson document of syncedPlanners/{plannerId}/lessons. Its timetable, subject and teachers
 * are stored by id (timetableId, subjectId, teacherIds), its occurrences as documents of their own.
 */
class FirestoreLesson(private val lesson: Lesson) {

    fun toMap(): Map<String, Any?> = FirestoreFields.encode(
        Lesson.serializer(), lesson, listOf("timetable", "subject", "teachers", "occurrences"),
        mapOf(
            "timetableId" to lesson.timetable?.id,
            "subjectId" to lesson.subject?.id,
            "teacherIds" to lesson.teachers?.map { it.id },
        )
    )

    fun toLesson(): Lesson = lesson

    companion object {
        fun fromDocument(doc: DocumentSnapshot): FirestoreLesson =
            FirestoreLesson(FirestoreFields.decode(Lesson.serializer(), doc)!!)
    }
}
