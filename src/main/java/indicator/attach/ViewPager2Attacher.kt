/*
 * Adapts a ViewPager2 and its RecyclerView adapter to the dots indicator's Pager interface. The
 * three DotsAttacher hooks cast their untyped arguments and delegate to the public helpers, so
 * passing anything but a ViewPager2 fails with ClassCastException. ViewPager2Pager reads the count
 * and current item from the pager on every access and forwards scroll progress to the helper.
 * observeDataChanges turns every kind of adapter notification into one onChanged call.
 */
package indicator.attach

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tbuonomo.viewpagerdotsindicator.BaseDotsIndicator
import com.tbuonomo.viewpagerdotsindicator.OnPageChangeListenerHelper

class ViewPager2Attacher : DotsAttacher() {
    override fun getAdapter(attachable: Any): Any? = getPagerAdapter(attachable as ViewPager2)

    override fun createPager(attachable: Any, adapter: Any): BaseDotsIndicator.Pager =
        createViewPager2Pager(attachable as ViewPager2, adapter as RecyclerView.Adapter<*>)

    override fun observeAdapter(attachable: Any, adapter: Any, onChanged: () -> Unit) =
        observeDataChanges(attachable as ViewPager2, adapter as RecyclerView.Adapter<*>, onChanged)


    private class ViewPager2Pager(private val pager: ViewPager2) : BaseDotsIndicator.Pager {

        // Only the most recently added callback is kept here, so only that one can be unregistered
        // later.
        private var pageListener: ViewPager2.OnPageChangeCallback? = null

        // Yields 0 when no adapter is set, which makes isEmpty true for a pager without one.
        override val count: Int get() = pager.adapter?.itemCount ?: 0
        override fun setCurrentItem(item: Int, smoothScroll: Boolean) = pager.setCurrentItem(item, smoothScroll)
        override val currentItem: Int get() = pager.currentItem
        override fun addOnPageChangeListener(onPageChangeListenerHelper: OnPageChangeListenerHelper) {
            pageListener =
                object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                        // Only the position and fractional offset are passed on; the pixel offset
                        // is dropped.
                        onPageChangeListenerHelper.onPageScrolled(position, positionOffset)
                    }
                }.also {
                    pager.registerOnPageChangeCallback(it)
                }
        }

        override val isNotEmpty: Boolean get() = count > 0
        override val isEmpty: Boolean get() = count == 0
        override fun removeOnPageChangeListener() {
            pageListener?.let { pager.unregisterOnPageChangeCallback(it) }
        }
    }

    fun getPagerAdapter(attachable: ViewPager2): RecyclerView.Adapter<*>? = attachable.adapter

    /**
     * The wrapper reaches the adapter through the pager on each read instead of keeping its own
     * reference.
     */
    fun createViewPager2Pager(attachable: ViewPager2, adapter: RecyclerView.Adapter<*>): BaseDotsIndicator.Pager =
        ViewPager2Pager(attachable)


    /**
     * Whole-set changes, range changes with or without payload, inserts, moves and removals all
     * map to the same callback, so the caller learns only that something changed, not what or
     * where.
     */
    fun observeDataChanges(attachable: ViewPager2, adapter: RecyclerView.Adapter<*>, onChanged: () -> Unit) {
        adapter.registerAdapterDataObserver(
            object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    super.onChanged()
                    onChanged()
                }

                override fun onItemRangeChanged(start: Int, count: Int) {
                    super.onItemRangeChanged(start, count)
                    onChanged()
                }

                override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) {
                    super.onItemRangeChanged(start, count, payload)
                    onChanged()
                }

                override fun onItemRangeInserted(start: Int, count: Int) {
                    super.onItemRangeInserted(start, count)
                    onChanged()
                }

                override fun onItemRangeMoved(from: Int, to: Int, count: Int) {
                    super.onItemRangeMoved(from, to, count)
                    onChanged()
                }

                override fun onItemRangeRemoved(start: Int, count: Int) {
                    super.onItemRangeRemoved(start, count)
                    onChanged()
                }
            }
        )
    }
}
