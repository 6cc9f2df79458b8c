package zalbevik.android.gradehelper.view.circularprogressview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import zalbevik.android.gradehelper.utilities.gradehelper.GradeColors

/**
 * A ring showing a grade: the arc covers the part of the grading system's range that the grade
 * reaches, over a track in the background colour.
 */
class CustomCircularProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var progress = 0f
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /** The stroke as a part of the radius. */
    private var strokeWidth = 0.25f
    private val bounds = RectF()

    /** Reads KEY_PROGRESS (the grade), KEY_PROGRESS_COLOR, KEY_BACKGROUND_COLOR and KEY_STROKE_WIDTH. */
    fun setProperties(properties: Bundle) {
        progress = properties.getFloat(KEY_PROGRESS, progress)
        arcPaint.color = properties.getInt(KEY_PROGRESS_COLOR, arcPaint.color)
        trackPaint.color = properties.getInt(KEY_BACKGROUND_COLOR, trackPaint.color)
        strokeWidth = properties.getFloat(KEY_STROKE_WIDTH, strokeWidth)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = minOf(width, height) / 2f
        val stroke = radius * strokeWidth
        arcPaint.strokeWidth = stroke
        trackPaint.strokeWidth = stroke
        bounds.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2)
        canvas.drawArc(bounds, 0f, 360f, false, trackPaint)
        val sweep = 360f * GradeColors.selected(context).fraction(progress)
        canvas.drawArc(bounds, -90f, sweep, false, arcPaint)
    }

    companion object {
        const val KEY_PROGRESS = "progress"
        const val KEY_PROGRESS_COLOR = "progress_color"
        const val KEY_BACKGROUND_COLOR = "background_color"
        const val KEY_STROKE_WIDTH = "stroke_width"
    }
}
