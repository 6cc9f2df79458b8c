/*
 * On every draw, finds the header of the first visible child through the listener, inflates and
 * binds a fresh header view, and sizes it to the list. It draws the header at the top, shifted up
 * while the next header row overlaps it. The drawn header's bottom edge is stored in pinnedBottom.
 * The touch listener added in init uses that value to send taps in the header band to
 * onOverdueHeaderClick instead of the rows beneath.
 */
package decoration

import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the header of the topmost visible row pinned to the top of the list, pushed up by the next
 * header as it arrives. A tap on the pinned header goes to [StickyHeaderInterface.onOverdueHeaderClick].
 */
class StickyHeaderItemDecoration(
    recyclerView: RecyclerView,
    private val listener: StickyHeaderInterface
) : RecyclerView.ItemDecoration() {

    interface StickyHeaderInterface {
        fun isHeader(itemPosition: Int): Boolean
        fun getHeaderLayoutRes(headerPosition: Int): Int
        fun bindHeaderView(header: View?, headerPosition: Int)
        fun findHeaderPosition(itemPosition: Int): Int
        fun onOverdueHeaderClick()
    }

    /**
     * Zero means no header is pinned. It is reset at the start of each draw.
     */
    private var pinnedBottom = 0

    init {
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (e.action == MotionEvent.ACTION_UP && e.y <= pinnedBottom) {
                    listener.onOverdueHeaderClick()
                    return true
                }
                // A DOWN in the band is intercepted only while a header is pinned. The rest of the
                // gesture then goes to onTouchEvent, which fires the click on UP.
                return e.y <= pinnedBottom && e.action == MotionEvent.ACTION_DOWN && pinnedBottom > 0
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                if (e.action == MotionEvent.ACTION_UP && e.y <= pinnedBottom) {
                    listener.onOverdueHeaderClick()
                }
            }
        })
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        // Cleared first, so any early return below leaves no tap band.
        pinnedBottom = 0
        val topChild = parent.getChildAt(0) ?: return
        val topPosition = parent.getChildAdapterPosition(topChild)
        if (topPosition == RecyclerView.NO_POSITION) return
        val headerPosition = listener.findHeaderPosition(topPosition)
        // If the position returned is not a header, nothing is pinned.
        if (!listener.isHeader(headerPosition)) return

        // The header is inflated and bound on every frame.
        val header = LayoutInflater.from(parent.context)
            .inflate(listener.getHeaderLayoutRes(headerPosition), parent, false)
        listener.bindHeaderView(header, headerPosition)
        fixLayoutSize(parent, header)

        // The next header below the pinned one pushes it up.
        var offset = 0
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position != headerPosition && position != RecyclerView.NO_POSITION && child.top > 0 &&
                listener.isHeader(position) && child.top < header.height
            ) {
                // Example: with a 48px header and the next header row's top at 30, the offset is
                // -18. The pinned header is drawn 18px higher, and pinnedBottom becomes 30.
                offset = child.top - header.height
                break
            }
        }
        c.save()
        c.translate(0f, offset.toFloat())
        header.draw(c)
        c.restore()
        pinnedBottom = header.height + offset
    }

    /**
     * The header view is never attached to the list. Measuring it at the list's exact width minus
     * padding, with unspecified height, and then laying it out at the origin gives it a real size
     * to draw with.
     */
    private fun fixLayoutSize(parent: ViewGroup, view: View) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        val childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, view.layoutParams.width)
        val childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, view.layoutParams.height)
        view.measure(childWidth, childHeight)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }
}
