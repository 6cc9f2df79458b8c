/*
 * Draws the week grid directly on a canvas and turns taps into callbacks. setData and setTimetable
 * store the input and ask for a new measure and draw. onMeasure sets the height to the row count
 * times a fixed row height. onDraw paints rows, columns, holiday shading, lesson blocks and the
 * current-time line, and records each block's rectangle. The tap handler hit-tests against those
 * recorded rectangles, so it matches the last draw. A tap outside every block is mapped back from
 * x and y to a day column and a row.
 */
package zalbevik.android.gradehelper.presentation.timetable.layout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import app.livedata.ThemeAttributes
import app.timetable.LessonWithOccurrenceIdAndDate
import app.viewmodel.LessonWithSpanAndLength
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Timetable
import java.time.LocalDate
import java.time.LocalTime

/**
 * The week grid of the timetable screen: one column per shown day and one row per hour (HOUR
 * timetables, 0:00 to 24:00) or per period (PERIOD timetables). Lessons are blocks in their
 * subject's colour, side by side where they overlap; days inside a holiday are shaded. A tap on a
 * block reports its lesson, a tap on an empty slot reports that slot's day and time.
 */
class TimetableLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Each key is one column, in the map's iteration order, including days whose list is empty.
     */
    private var lessonsByDate: Map<LocalDate, List<LessonWithSpanAndLength>> = emptyMap()
    private var holidays: List<Holiday> = emptyList()
    private var timetable: Timetable? = null
    private var drawLocation = true
    private var allowInsertOfLessons = true
    private var lessonClickListener: ((LessonWithOccurrenceIdAndDate) -> Unit)? = null
    private var parentShouldStopScrollingListener: ((Boolean) -> Unit)? = null
    /**
     * The arguments are the day, start and end minutes for HOUR, then start and end period for
     * PERIOD; the unused pair is null.
     */
    private var addClickListener: ((LocalDate?, Long?, Long?, Int?, Int?) -> Unit)? = null

    private val density = resources.displayMetrics.density
    /**
     * 64 dp per row, for example 192 px at density 3.
     */
    private val rowHeight = 64 * density
    private val gridPaint = Paint().apply { strokeWidth = density; color = Color.LTGRAY }
    private val holidayPaint = Paint().apply { color = Color.argb(40, 128, 128, 128) }
    private val blockPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12 * density; color = Color.WHITE }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10 * density; color = Color.GRAY }
    private val nowPaint = Paint().apply { strokeWidth = 2 * density; color = Color.RED }
    private val labelWidth = 36 * density
    /**
     * Refilled on each draw in drawing order, as pairs of rectangle and lesson.
     */
    private val blocks = mutableListOf<Pair<RectF, LessonWithOccurrenceIdAndDate>>()

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event keeps GestureDetector tracking the gesture, so it can report the
        // tap that follows.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // lastOrNull makes the block drawn last, the one on top, win where rectangles overlap.
            blocks.lastOrNull { it.first.contains(e.x, e.y) }?.let {
                lessonClickListener?.invoke(it.second)
                return true
            }
            if (!allowInsertOfLessons) return false
            val dates = lessonsByDate.keys.toList()
            // Taps in the label strip, or with no days, start nothing.
            if (dates.isEmpty() || e.x < labelWidth) return false
            // For example, width 1000 px, label 108 px (36 dp at density 3) and 7 days give 127.4
            // px columns, so x = 400 gives column 2, the third day; the clamp keeps the right edge
            // in range.
            val column = ((e.x - labelWidth) / columnWidth(dates.size)).toInt().coerceIn(0, dates.size - 1)
            // For example, y = 200 with 192 px rows gives row 1.
            val row = (e.y / rowHeight).toInt()
            if (timetable?.durationUnit == Timetable.DurationUnit.PERIOD) {
                // Periods count from 1, so row 1 becomes period 2 as both start and end.
                addClickListener?.invoke(dates[column], null, null, row + 1, row + 1)
            } else {
                // Row 1 becomes minutes 60 to 120, a one-hour slot.
                addClickListener?.invoke(dates[column], row * 60L, (row + 1) * 60L, null, null)
            }
            return true
        }
    })

    fun setAllowInsertOfLessons(allow: Boolean) {
        allowInsertOfLessons = allow
    }

    fun setLessonClickListener(listener: (LessonWithOccurrenceIdAndDate) -> Unit) {
        lessonClickListener = listener
    }

    fun setParentShouldStopScrollingListener(listener: (Boolean) -> Unit) {
        parentShouldStopScrollingListener = listener
    }

    fun setAddClickListener(listener: (LocalDate?, Long?, Long?, Int?, Int?) -> Unit) {
        addClickListener = listener
    }

    fun setData(lessonsByDate: Map<LocalDate, List<LessonWithSpanAndLength>>, holidays: List<Holiday>) {
        this.lessonsByDate = lessonsByDate
        this.holidays = holidays
        refresh()
    }

    /**
     * The timetable's unit decides between period rows and 24 hour rows, so the view must be
     * measured again.
     */
    fun setTimetable(timetable: Timetable) {
        this.timetable = timetable
        refresh()
    }

    /**
     * Only the drawing changes, not the size, so invalidate is enough.
     */
    fun setDrawLocation(drawLocation: Boolean) {
        this.drawLocation = drawLocation
        invalidate()
    }

    fun refresh() {
        requestLayout()
        invalidate()
    }

    /**
     * PERIOD timetables get one row per period, at least 1; everything else gets 24 hour rows.
     */
    private fun rowCount(): Int =
        if (timetable?.durationUnit == Timetable.DurationUnit.PERIOD) timetable!!.periodsPerDay.coerceAtLeast(1) else 24

    /**
     * The clamp to 1 avoids dividing by zero when there are no days.
     */
    private fun columnWidth(columns: Int): Float = (width - labelWidth) / columns.coerceAtLeast(1)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width comes from the parent; the height ignores the spec, for example 24 rows × 192
        // px = 4608 px.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (rowCount() * rowHeight).toInt())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Runs on every touch event, always with false, before the gesture detector sees it.
        parentShouldStopScrollingListener?.invoke(false)
        // super handles the event only when the detector did not consume it.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val dates = lessonsByDate.keys.toList()
        val columnWidth = columnWidth(dates.size)
        val period = timetable?.durationUnit == Timetable.DurationUnit.PERIOD
        // Resolved on each draw, so a theme change shows on the next frame.
        labelPaint.color = ThemeAttributes.resolveColor(context, R.attr.colorTextSecondary)
        for (row in 0 until rowCount()) {
            val y = row * rowHeight
            canvas.drawLine(labelWidth, y, width.toFloat(), y, gridPaint)
            // Labels are period numbers from 1, or hours from "0:00".
            canvas.drawText(if (period) "${row + 1}" else "$row:00", 2 * density, y + labelPaint.textSize, labelPaint)
        }
        // Cleared first, so taps never match rectangles from an earlier draw.
        blocks.clear()
        dates.forEachIndexed { column, date ->
            val left = labelWidth + column * columnWidth
            canvas.drawLine(left, 0f, left, height.toFloat(), gridPaint)
            // A day inside a holiday's range, with both ends included, gets shaded.
            if (holidays.any { date >= it.startDate && date <= it.endDate }) {
                canvas.drawRect(left, 0f, left + columnWidth, height.toFloat(), holidayPaint)
            }
            for (lesson in lessonsByDate[date].orEmpty()) {
                // The column is split into numberOfSpans equal parts; for example, 3 spans with
                // startSpan 1 and lengthInSpans 1 fill the middle third, inset by 1 dp on each
                // side.
                val spanWidth = columnWidth / lesson.numberOfSpans.coerceAtLeast(1)
                // Offset and length are in rows; for example, an offset of 8.5 on an hour grid
                // starts at half past eight, and the 0.25-row minimum keeps very short lessons
                // visible.
                val top = lesson.lengthOffset * rowHeight
                val rect = RectF(
                    left + lesson.startSpan * spanWidth + density, top + density,
                    left + (lesson.startSpan + lesson.lengthInSpans.coerceAtLeast(1)) * spanWidth - density,
                    top + lesson.length.coerceAtLeast(0.25f) * rowHeight - density
                )
                val item = lesson.lessonWithOccurrenceIdAndDate
                // The colour is the lesson's own, then its subject's, then the theme's primary
                // colour.
                blockPaint.color = item.lesson.color ?: item.lesson.subject?.color
                    ?: ThemeAttributes.resolveColor(context, R.attr.colorPrimary)
                canvas.drawRoundRect(rect, 4 * density, 4 * density, blockPaint)
                canvas.drawText(item.lessonName.orEmpty(), rect.left + 4 * density, rect.top + textPaint.textSize + 2 * density, textPaint)
                val room = item.lesson.room
                if (drawLocation && !room.isNullOrBlank()) {
                    // The room goes on a second line, under the name.
                    canvas.drawText(room, rect.left + 4 * density, rect.top + 2 * textPaint.textSize + 4 * density, textPaint)
                }
                // Recorded in the same order as drawn, which the tap handler's lastOrNull relies
                // on.
                blocks.add(rect to item)
            }
            // The now line is drawn only on hour grids, in today's column.
            if (!period && date == LocalDate.now()) {
                // Seconds of the day divided by 3600 give fractional hours, for example 14:30
                // gives 14.5 rows down.
                val y = LocalTime.now().toSecondOfDay() / 3600f * rowHeight
                canvas.drawLine(left, y, left + columnWidth, y, nowPaint)
            }
        }
    }
}
