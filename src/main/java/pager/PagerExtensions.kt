package pager

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2

/** Pads the pages' list (dp: start, end, bottom) so that the neighbouring pages peek in. */
fun applyPageMargins(pager: ViewPager2, startDp: Int, endDp: Int, bottomDp: Int) {
    val density = pager.resources.displayMetrics.density
    (pager.getChildAt(0) as? RecyclerView)?.apply {
        setPaddingRelative((startDp * density).toInt(), 0, (endDp * density).toInt(), (bottomDp * density).toInt())
        clipToPadding = false
    }
}

/** Leaves a gap between the pages. */
fun applyPageTransformer(pager: ViewPager2) {
    pager.setPageTransformer(MarginPageTransformer((8 * pager.resources.displayMetrics.density).toInt()))
}
