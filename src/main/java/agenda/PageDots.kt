package agenda

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.livedata.ThemeAttributes
import zalbevik.android.gradehelper.R

/**
 * Stand-in for the dots indicator library view (not fetchable here): one dot per page of the
 * attached pager, the current page's dot in the primary colour.
 */
class PageDots @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var pager: ViewPager2? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun attachTo(pager: ViewPager2) {
        this.pager = pager
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = invalidate()
        })
        pager.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = requestLayout()
        })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = pager?.adapter?.itemCount ?: 0
        val size = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(resolveSize(count * size * 2, widthMeasureSpec), size)
    }

    override fun onDraw(canvas: Canvas) {
        val current = pager ?: return
        val count = current.adapter?.itemCount ?: 0
        val radius = height / 4f
        for (i in 0 until count) {
            paint.color = if (i == current.currentItem) {
                ThemeAttributes.resolveAttributeData(context, com.google.android.material.R.attr.colorPrimary)
            } else {
                ThemeAttributes.resolveAttributeData(context, R.attr.colorTextSecondary)
            }
            canvas.drawCircle(height * (2f * i + 1f), height / 2f, radius, paint)
        }
    }
}
