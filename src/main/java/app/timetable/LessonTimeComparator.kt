/*
 * Orders the lessons of one day by when they end. It reads end minutes or end period, whichever
 * the timetable's duration unit selects, so the list built for a date comes out in time order.
 */
package app.timetable

import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.realm.Timetable.DurationUnit
import java.util.Comparator

internal class LessonTimeComparator(private val timetable: Timetable):
    Comparator<LessonWithOccurrenceIdAndDate> {

    override fun compare(
        l: LessonWithOccurrenceIdAndDate,
        r: LessonWithOccurrenceIdAndDate
    ): Int {
        val timeL = when (timetable.durationUnit) {
            DurationUnit.HOUR -> l.endMinutes
            DurationUnit.PERIOD -> l.endPeriod?.toLong()
        }
        val timeR = when (timetable.durationUnit) {
            DurationUnit.HOUR -> r.endMinutes
            DurationUnit.PERIOD -> r.endPeriod?.toLong()
        }

        // compareValues ranks null before any value, so a lesson with no end set sorts ahead of
        // every timed one.
        return compareValues(timeL, timeR)
    }
}
