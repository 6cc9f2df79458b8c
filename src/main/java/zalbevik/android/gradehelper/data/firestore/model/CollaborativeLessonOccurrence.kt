/*
 * Converts an occurrence of a shared lesson to and from the field map of its document. toMap
 * writes the scheduling fields, the recurrence pattern and the exceptions as nested maps, with
 * dates as ISO-8601 text and the frequency by enum name. fromFirestore reads the same shape back,
 * fills missing numbers with defaults and wraps the result with the timetable id it was read
 * under.
 */
package zalbevik.android.gradehelper.data.firestore.model

import zalbevik.android.gradehelper.realm.LessonInstanceException
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.RecurringPattern
import java.time.LocalDate

/**
 * An occurrence of a shared lesson:
 * collaborativeTimetables/{timetableId}/collaborativeLessons/{lessonId}/collaborativeLessonOccurrences/{id}.
 */
class CollaborativeLessonOccurrence(occurrence: LessonOccurrence, val timetableId: String?) : LessonOccurrence(occurrence) {

    /**
     * Copies another shared occurrence, keeping its timetable id as well.
     */
    constructor(occurrence: CollaborativeLessonOccurrence) : this(occurrence, occurrence.timetableId)

    /**
     * The timetable id written is this argument, not the timetableId field.
     */
    fun toMap(timetableId: String): Map<String, Any?> = mapOf(
        "timetableId" to timetableId,
        "lessonId" to lessonId,
        "date" to date.toString(),
        "startTime" to startTime,
        "endTime" to endTime,
        "startPeriod" to startPeriod,
        "endPeriod" to endPeriod,
        "weekIndex" to weekIndex,
        "shiftIndex" to shiftIndex,
        "lessonIndex" to lessonIndex,
        "isEnabled" to isEnabled,
        "pattern" to pattern?.let {
            // Weekdays are written as a list; fromFirestore turns them back into a set.
            mapOf(
                "frequency" to it.frequency.name, "interval" to it.interval,
                "endDate" to it.endDate?.toString(), "weekdays" to it.weekdays?.toList(),
            )
        },
        "exceptions" to exceptions?.mapValues { (_, e) ->
            mapOf("isCancelled" to e.isCancelled, "isRescheduled" to e.isRescheduled, "newDate" to e.newDate?.toString())
        },
    )

    companion object {
        fun fromFirestore(id: String, timetableId: String, map: Map<String, Any?>): CollaborativeLessonOccurrence {
            // Any stored number is converted to Long, so a value read back as Long or Double both
            // work; a missing key gives null.
            fun long(key: String) = (map[key] as Number?)?.toLong()
            val pattern = (map["pattern"] as Map<*, *>?)?.let { p ->
                RecurringPattern(
                    RecurringPattern.Frequency.valueOf(p["frequency"] as String), (p["interval"] as Number).toInt(),
                    (p["endDate"] as String?)?.let(LocalDate::parse),
                    (p["weekdays"] as List<*>?)?.map { (it as Number).toInt() }?.toSet(),
                )
            }
            // Exception keys are kept as text; a flag is true only when stored as true, so a
            // missing flag reads as false.
            val exceptions = (map["exceptions"] as Map<*, *>?)?.entries?.associate { (key, value) ->
                val e = value as Map<*, *>
                key.toString() to LessonInstanceException(
                    e["isCancelled"] == true, e["isRescheduled"] == true, (e["newDate"] as String?)?.let(LocalDate::parse)
                )
            }
            // date must be present and parseable; missing week, shift and lesson indexes become 0,
            // and isEnabled is true unless stored as false.
            val occurrence = LessonOccurrence(
                id, map["lessonId"] as String?, LocalDate.parse(map["date"] as String), long("startTime"), long("endTime"),
                long("startPeriod")?.toInt(), long("endPeriod")?.toInt(), long("weekIndex")?.toInt() ?: 0,
                long("shiftIndex")?.toInt() ?: 0, long("lessonIndex")?.toInt() ?: 0, map["isEnabled"] != false,
                pattern, exceptions,
            )
            return CollaborativeLessonOccurrence(occurrence, timetableId)
        }
    }
}
