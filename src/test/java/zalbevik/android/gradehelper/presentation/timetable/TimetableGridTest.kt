/*
 * Checks, under Robolectric, that TimetableViewModel2 places each of a lesson's two occurrences
 * only in the rotation week given by its weekIndex as the shown week moves across two weeks. It
 * also checks that a TimetableLayout fed from the view model's timetableData maps taps back to an
 * occurrence or to a free slot. The view model is the single source of data: an observer forwards
 * each emission to the layout, and the setters supply timetable, lessons, holidays and periods.
 * Each setStartDate followed by a looper idle yields one week's map of dates to lessons. The
 * layout is measured, laid out and drawn at 736px wide before the taps.
 */
package zalbevik.android.gradehelper.presentation.timetable

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.timetable.LessonWithOccurrenceIdAndDate
import app.viewmodel.TimetableViewModel2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zalbevik.android.gradehelper.presentation.timetable.layout.TimetableLayout
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Timetable
import java.time.LocalDate
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class TimetableGridTest {

    private val monday = LocalDate.of(2026, 1, 5)

    /**
     * Down and up share one downTime and one point, 50 ms apart, so the view sees a short tap
     * rather than a move or a long press.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun lessonOccurrencesFollowTheTwoWeekRotationAndATapOnTheGridFindsThem() {
        val app = RuntimeEnvironment.getApplication()
        val timetable = Timetable(
            "t1", null, "School", 0, Timetable.DurationUnit.HOUR, 8, LocalDateTime.now(), Timetable.Type.WEEKLY,
            null, null, 2, monday, 0, emptyMap(), 1, monday, listOf(1, 2, 3, 4, 5)
        )
        val lesson = Lesson(
            "l1", timetable, null, "Maths", 0xFF3366CC.toInt(), "B12", null, emptyList(),
            listOf(
                LessonOccurrence("o1", "l1", monday, startTime = 8 * 60L, endTime = 9 * 60L, weekIndex = 0),
                LessonOccurrence("o2", "l1", monday.plusDays(2), startTime = 10 * 60L, endTime = 11 * 60L, weekIndex = 1)
            ),
            LocalDateTime.now()
        )
        val viewModel = TimetableViewModel2(app)
        val layout = TimetableLayout(app)
        // Registered before any setter so the layout receives every emission; observeForever needs
        // no lifecycle owner, and null values are skipped.
        viewModel.timetableData.observeForever { data -> data?.let { layout.setData(it.first, it.second) } }
        viewModel.setTimetable(timetable)
        layout.setTimetable(timetable)
        viewModel.setLessons(listOf(lesson))
        viewModel.setHolidays(emptyList())
        viewModel.setPeriodsPerDayInput(7)

        val shown = mutableMapOf<LocalDate, List<String>>()
        for (week in 0L..1L) {
            viewModel.setStartDate(monday.plusWeeks(week))
            // LiveData updates and work posted to the paused Robolectric main looper only run when
            // it is idled, so without this the value read next could be stale or null.
            shadowOf(Looper.getMainLooper()).idle()
            // Both weeks' entries are merged into one map; a date present in both weeks would keep
            // the later week's list.
            viewModel.timetableData.value!!.first.forEach { (date, lessons) ->
                shown[date] = lessons.map { it.lessonWithOccurrenceIdAndDate.occurrenceId }
            }
        }
        // Week 0 holds the Monday occurrence, week 1 the Wednesday one, and nothing else.
        assertEquals(listOf("o1"), shown[monday])
        assertEquals(listOf("o2"), shown[monday.plusWeeks(1).plusDays(2)])
        // Counts occurrences across both weeks, so an extra copy of either occurrence on some
        // other day fails here even though the two lookups above pass.
        assertEquals(2, shown.values.sumOf { it.size })

        // Week 1 on screen: a tap on Wednesday 10:30 opens its lesson, one on Tuesday 10:30 offers
        // a new lesson there.
        layout.measure(View.MeasureSpec.makeMeasureSpec(736, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        layout.layout(0, 0, layout.measuredWidth, layout.measuredHeight)
        layout.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(736, layout.measuredHeight, android.graphics.Bitmap.Config.ARGB_8888)))
        val density = app.resources.displayMetrics.density
        // Width left after a 36dp strip, split into seven day columns; at density 1 that is (736 -
        // 36) / 7 = 100px.
        val column = (736 - 36 * density) / 7
        val hour = 64 * density
        var tapped: LessonWithOccurrenceIdAndDate? = null
        var added: Pair<LocalDate?, Long?>? = null
        layout.setLessonClickListener { tapped = it }
        layout.setAddClickListener { date, start, _, _, _ -> added = date to start }
        // Half a column past the start of the third column lands on monday plus two days of the
        // shown week 1; at density 1, x = 36 + 2.5 * 100 = 286. With 64dp per hour, y is half an
        // hour past the tenth hour line.
        tap(layout, 36 * density + 2.5f * column, 10.5f * hour)
        assertEquals("o2", tapped?.occurrenceId)
        tap(layout, 36 * density + 1.5f * column, 10.5f * hour)
        // The start passed to the add listener is 600 minutes, not 630, so the tapped slot is
        // reported from its whole hour.
        assertEquals(monday.plusWeeks(1).plusDays(1) to 10 * 60L, added)
    }
}
