/*
 * Counterpart for the classic ViewPager and PagerAdapter. The DotsAttacher hooks cast their
 * arguments and delegate to helpers. ViewPagerPager exposes the pager's live count and position,
 * and adapter changes arrive through a DataSetObserver. Scroll progress is the only page event
 * passed on to the indicator.
 */
package indicator.attach

import android.database.DataSetObserver
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.tbuonomo.viewpagerdotsindicator.BaseDotsIndicator
import com.tbuonomo.viewpagerdotsindicator.OnPageChangeListenerHelper

class ViewPagerAttacher : DotsAttacher() {
    override fun getAdapter(attachable: Any): Any? = getPagerAdapter(attachable as ViewPager)

    override fun createPager(attachable: Any, adapter: Any): BaseDotsIndicator.Pager =
        createViewPagerPager(attachable as ViewPager, adapter as PagerAdapter)

    override fun observeAdapter(attachable: Any, adapter: Any, onChanged: () -> Unit) =
        observeDataChanges(attachable as ViewPager, adapter as PagerAdapter, onChanged)

    private class ViewPagerPager(private val pager: ViewPager) : BaseDotsIndicator.Pager {
        // Keeps the latest listener so removeOnPageChangeListener can detach it.
        private var pageListener: ViewPager.OnPageChangeListener? = null

        // Falls back to 0 without an adapter, which makes isEmpty true.
        override val count: Int get() = pager.adapter?.count ?: 0
        override fun setCurrentItem(item: Int, smoothScroll: Boolean) = pager.setCurrentItem(item, smoothScroll)
        override val currentItem: Int get() = pager.currentItem
        override fun addOnPageChangeListener(onPageChangeListenerHelper: OnPageChangeListenerHelper) {
            pageListener =
                object : ViewPager.OnPageChangeListener {
                        // Selection and scroll-state events are ignored; the indicator is driven
                        // from onPageScrolled alone.
                        override fun onPageSelected(position: Int) {
                        }

                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                            onPageChangeListenerHelper.onPageScrolled(position, positionOffset)
                        }

                        override fun onPageScrollStateChanged(state: Int) {
                        }
                    }
                    .also { pager.addOnPageChangeListener(it) }
        }

        override val isNotEmpty: Boolean get() = count > 0
        override val isEmpty: Boolean get() = count == 0
        override fun removeOnPageChangeListener() {
            pageListener?.let { pager.removeOnPageChangeListener(it) }
        }
    }

    fun getPagerAdapter(attachable: ViewPager): PagerAdapter? = attachable.adapter

    /**
     * As with ViewPager2, the wrapper reaches the adapter through the pager on every read.
     */
    fun createViewPagerPager(attachable: ViewPager, adapter: PagerAdapter): BaseDotsIndicator.Pager =
        ViewPagerPager(attachable)

    /**
     * notifyDataSetChanged on a PagerAdapter reaches onChanged here, which runs the callback
     * directly; DotsAttacher then posts the redraw.
     */
    fun observeDataChanges(attachable: ViewPager, adapter: PagerAdapter, onChanged: () -> Unit) {
        adapter.registerDataSetObserver(
            object : DataSetObserver() {
                override fun onChanged() {
                    super.onChanged()
                    onChanged()
                }
            }
        )
    }
}
