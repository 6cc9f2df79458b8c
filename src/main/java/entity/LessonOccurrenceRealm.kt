package entity

import io.realm.RealmObject
import zalbevik.android.gradehelper.realm.LessonOccurrence

/**
 * The stored form of a LessonOccurrence, linked to the LessonRealm it belongs to; the link gives
 * the occurrence its lessonId.
 */
open class LessonOccurrenceRealm() : RealmObject() {
    var _id: String = ""
    var lesson: LessonRealm? = null
    var occurrence: LessonOccurrence? = null
    var ownerId: String? = null

    constructor(occurrence: LessonOccurrence, ownerId: String? = null) : this() {
        _id = occurrence.id
        this.occurrence = LessonOccurrence(occurrence)
        this.ownerId = ownerId
    }

    fun toModel(): LessonOccurrence = LessonOccurrence(occurrence!!).also { it.lessonId = lesson?.id }
}
