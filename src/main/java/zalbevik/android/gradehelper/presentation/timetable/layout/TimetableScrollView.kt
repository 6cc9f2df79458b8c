package zalbevik.android.gradehelper.presentation.timetable.layout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView

/**
 * The vertical scroll around a [TimetableLayout]: it can be told to leave touches to the grid, and
 * opens at a given scroll position (the one the other timetable pages share).
 */
class TimetableScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    NestedScrollView(context, attrs) {

    private var shouldStopInterceptingTouchEvent = false
    private var startPosition = 0

    fun setShouldStopInterceptingTouchEvent(shouldStop: Boolean) {
        shouldStopInterceptingTouchEvent = shouldStop
    }

    fun setStartPosition(position: Int) {
        startPosition = position
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        !shouldStopInterceptingTouchEvent && super.onInterceptTouchEvent(ev)

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (startPosition > 0) {
            scrollTo(0, startPosition)
            startPosition = 0
        }
    }
}
