/*
 * Binds a dots indicator to a pager-like view. attach gets the adapter and fails fast if none is
 * set, hooks a data observer that reposts a dot refresh, then installs the Pager wrapper and draws
 * the dots once.
 */
package indicator.attach

import com.tbuonomo.viewpagerdotsindicator.BaseDotsIndicator

abstract class DotsAttacher {

    abstract fun getAdapter(attachable: Any): Any?

    abstract fun createPager(attachable: Any, adapter: Any): BaseDotsIndicator.Pager

    abstract fun observeAdapter(attachable: Any, adapter: Any, onChanged: () -> Unit)

    fun attach(baseDotsIndicator: BaseDotsIndicator, attachable: Any) {
        val adapter = getAdapter(attachable)
            ?: throw IllegalStateException(
                "Please set an adapter to the view pager (1 or 2) or the recycler before initializing the " +
                        "dots indicator"
            )

        observeAdapter(attachable, adapter) {
            // Posting defers the refresh to the view's message queue instead of running it inside
            // the adapter notification.
            baseDotsIndicator.post { baseDotsIndicator.refreshDots() }
        }

        baseDotsIndicator.pager = createPager(attachable, adapter)
        baseDotsIndicator.refreshDots()
    }
}
