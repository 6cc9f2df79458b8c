/*
 * Pairs a lesson with one of its occurrences and a calendar date so that one sitting can be
 * compared with others and labelled. Start and end values are looked up again in the lesson's
 * occurrence list, by id, each time they are read, so they are null when no occurrence matches.
 * The timetable type decides whether overlap checks and formatting use period numbers or minute
 * values.
 */
package app.timetable

import android.content.Context
import serializers.LocalDateSerializer
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.realm.Timetable.DurationUnit.HOUR
import zalbevik.android.gradehelper.realm.Timetable.DurationUnit.PERIOD
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("zalbevik.android.gradehelper.presentation.timetable.LessonWithOccurrenceIdAndDate")
data class LessonWithOccurrenceIdAndDate(val lesson: Lesson, val occurrenceId: String, @Serializable(with = LocalDateSerializer::class) val date: LocalDate) {

    /**
     * A linear search that returns the first match, or null when the lesson has no occurrences or
     * none has this id.
     */
    private fun findOccurrence(): LessonOccurrence? {
        return lesson.occurrences?.firstOrNull { it.id == occurrenceId }
    }

    fun key(): String {
        // Combines lesson name, occurrence id and date, so the same occurrence on two different
        // days gets two different keys.
        return "[L:${lesson.name};O:${occurrenceId};D:${date}]"
    }

    val lessonName get() = lesson.name

    val startMinutes get() = findOccurrence()?.startMinutes

    val startPeriod get() = findOccurrence()?.startPeriod

    /**
     * Whether the lesson is timed by the clock or by periods; lessons without a timetable fall
     * back to the default.
     */
    val timetableType get() = lesson.timetable?.durationUnit ?: Timetable.DurationUnit.default()

    val endMinutes get() = findOccurrence()?.endMinutes

    val endPeriod get() = findOccurrence()?.endPeriod

    // Both lessons must share the date and timetable type before their ranges are compared.
    fun overlaps(lesson: LessonWithOccurrenceIdAndDate): Boolean {
        if (date != lesson.date) return false
        val thisType = timetableType
        val otherType = lesson.timetableType
        if (thisType != otherType) return false
        var overlaps = false
        if (thisType == PERIOD) {
            val endPeriod = endPeriod
            val startPeriod = startPeriod
            val otherEndPeriod = lesson.endPeriod
            val otherStartPeriod = lesson.startPeriod
            // If any of the four bounds is missing, for example because the occurrence was not
            // found, the result stays false.
            if (endPeriod != null && startPeriod != null && otherEndPeriod != null && otherStartPeriod != null) {
                // Periods are inclusive, so each end is moved one past to form half-open ranges:
                // 2–3 against 3–4 gives 3 < 4, an overlap, while 2–3 against 4–5 gives 4 >= 4, no
                // overlap.
                overlaps = !(startPeriod.coerceAtLeast(otherStartPeriod) >= (endPeriod + 1).coerceAtMost(otherEndPeriod + 1))
            }
        } else {
            val endHour = endMinutes
            val startHour = startMinutes
            val otherEndHour = lesson.endMinutes
            val otherStartHour = lesson.startMinutes
            if (endHour != null && startHour != null && otherEndHour != null && otherStartHour != null) {
                // Minute ranges are half-open: 540–600 against 600–660 gives 600 >= 600, so
                // lessons that only touch do not overlap.
                overlaps = !(startHour.coerceAtLeast(otherStartHour) >= endHour.coerceAtMost(otherEndHour))
            }
        }
        return overlaps
    }

    fun formatStart(ctx: Context, locale: Locale = Locale.getDefault()): String =
        when (timetableType) {
            // A missing period is printed as 0 inside the string resource.
            PERIOD -> ctx.getString(R.string.home_classes_period_format, String.format(locale, "%d", startPeriod ?: 0))
            // The minutes are added to midnight of the date and shown in the short localized time
            // style; a missing value shows as midnight.
            HOUR -> timeFormatter.format(date.atTime(0, 0).plusMinutes(startMinutes ?: 0L))
        }

    fun formatEnd(ctx: Context, locale: Locale = Locale.getDefault()): String =
        when (timetableType) {
            PERIOD -> ctx.getString(R.string.home_classes_period_format, String.format(locale, "%d", endPeriod ?: 0))
            HOUR -> timeFormatter.format(date.atTime(0, 0).plusMinutes(endMinutes ?: 0L))
        }

    fun formatRange(ctx: Context, locale: Locale = Locale.getDefault(), hideMinutes: Boolean = false): String =
        TimetableUtils.formatTimeRange(ctx, startMinutes, endMinutes, startPeriod, endPeriod, timetableType, locale, hideMinutes)

    companion object {
        // The formatter takes the default locale when it is created and ignores the locale
        // argument of the format methods.
        private val timeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    }
}
