/*
 * Draws the overall average over time as a line chart. buildChartData sorts the grades by date and
 * computes a running value after each grade. drawChart passes that array to
 * GradeChartView.setData, which stores it with the line colour and calls invalidate, so onDraw
 * redraws it. setupChart only fixes the view's minimum height at 96 dp.
 */
package app.gradelist

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.planner.storage.Grade
import zalbevik.android.gradehelper.utilities.GradeCalculator

/** The overall average's course over the grades, drawn as a line (the chart row of the subjects list). */
object GradeChartHelper {

    fun setupChart(context: Context, chart: GradeChartView) {
        chart.minimumHeight = (96 * context.resources.displayMetrics.density).toInt()
    }

    fun drawChart(chart: GradeChartView, data: Array<Float?>, color: Int) {
        chart.setData(data, color)
    }

    /** The running weighted average after each grade, oldest first. */
    fun buildChartData(grades: List<Grade>): Array<Float?> {
        val sorted = grades.sortedBy { it.date }
        // Point i covers the first i+1 grades in date order, passed to GradeCalculator.calculate
        // with 2. Three grades give the values for one, two and three grades, so the work grows
        // quadratically.
        return Array(sorted.size) { i -> GradeCalculator.calculate(2, sorted.subList(0, i + 1)).toFloat() }
    }
}

/** A plain line chart of the values it is given. */
class GradeChartView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var data: Array<Float?> = arrayOf()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * context.resources.displayMetrics.density
    }

    fun setData(data: Array<Float?>, color: Int) {
        this.data = data
        paint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val values = data.filterNotNull()
        // Null entries are dropped before indexing, so the remaining points close up. With fewer
        // than two values nothing is drawn.
        if (values.size < 2) return
        val min = values.min()
        // When every value is equal the range falls back to 1 instead of dividing by zero, and the
        // line lies flat at the bottom.
        val range = (values.max() - min).takeIf { it > 0f } ?: 1f
        val pad = paint.strokeWidth
        val path = Path()
        values.forEachIndexed { i, v ->
            val x = pad + i * (width - 2 * pad) / (values.size - 1)
            // Y is flipped, so the minimum sits at the bottom edge and the maximum at the top.
            val y = height - pad - (v - min) / range * (height - 2 * pad)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, paint)
    }
}
