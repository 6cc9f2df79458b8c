/*
 * Displays the home screen's rows in a RecyclerView. Each row's view type picks its layout in
 * onCreateViewHolder. onBindViewHolder then matches the row by class, or by view type for rows of
 * no handled class, and binds a fresh generated binding on the held view. Chart rows draw their
 * bars as plain views, and list diffing is left to the rows' own comparison methods.
 */
package zalbevik.android.gradehelper.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.databinding.HomeItemChartBinding
import zalbevik.android.gradehelper.databinding.HomeItemLessonCardBinding
import zalbevik.android.gradehelper.databinding.HomeItemListBinding
import zalbevik.android.gradehelper.databinding.HomeItemPromoBinding
import zalbevik.android.gradehelper.databinding.HomeItemTitleBinding
import zalbevik.android.gradehelper.home.HomeOverview.HomeItem
import java.util.Locale

/** Shows the rows of HomeOverview.buildItems, one plain view per view type. */
class HomeAdapter(
    private val locale: Locale,
    private val onPromoDismissed: () -> Unit
) : ListAdapter<HomeItem, HomeAdapter.ViewHolder>(DIFF) {

    /**
     * Holds no view references; each bind calls the binding's bind on itemView again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The row reports its own type, which must be one of the TYPE constants to get a real layout.
     */
    override fun getItemViewType(position: Int): Int = getItem(position).viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = when (viewType) {
            // Schedule, agenda and single-lesson rows share one list layout.
            TYPE_SCHEDULE, TYPE_AGENDA, TYPE_LESSON -> HomeItemListBinding.inflate(inflater, parent, false).root
            TYPE_TITLE -> HomeItemTitleBinding.inflate(inflater, parent, false).root
            TYPE_LESSON_CARD -> HomeItemLessonCardBinding.inflate(inflater, parent, false).root
            TYPE_CHART, TYPE_EMPTY_CHART -> HomeItemChartBinding.inflate(inflater, parent, false).root
            TYPE_PROMO -> HomeItemPromoBinding.inflate(inflater, parent, false).root
            else -> View(parent.context).apply {
                // Any other type gets an empty full-width view of zero height, which a PaddingItem
                // bind can size.
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
            }
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.itemView
        val context = view.context
        when (val item = getItem(position)) {
            is HomeOverview.TitleItem -> HomeItemTitleBinding.bind(view).apply {
                tvTitle.text = item.title
                tvSubtitle.text = item.subtitle
            }
            is HomeOverview.ScheduleItem -> HomeItemListBinding.bind(view).apply {
                tvTitle.text = item.title
                // One line per lesson, the time range then the subject name, falling back to the
                // lesson title and then to empty text.
                tvLines.text = item.lessons.joinToString("\n") {
                    "${it.formatRange(context, locale)}  ${it.lesson.subject?.name ?: it.lesson.title.orEmpty()}"
                }
                // Set on every bind, since a recycled view may have been hidden before.
                tvLines.visibility = if (item.lessons.isEmpty()) View.GONE else View.VISIBLE
            }
            is HomeOverview.AgendaItem -> HomeItemListBinding.bind(view).apply {
                tvTitle.text = item.title
                // Only today's agenda may say "nothing due today"; tomorrow's, when empty, has no events.
                tvLines.text = if (item.events.isEmpty()) context.getString(
                    if (item.itemId == "agenda-today") R.string.home_today_events_empty else R.string.label_no_events
                )
                else item.events.joinToString("\n") { it.title }
            }
            is HomeOverview.LessonItem -> HomeItemListBinding.bind(view).apply {
                tvTitle.text = item.lesson.formatRange(context, locale)
                tvLines.text = item.lesson.lesson.subject?.name ?: item.lesson.lesson.title.orEmpty()
            }
            is HomeOverview.LessonCardItem -> HomeItemLessonCardBinding.bind(view).apply {
                tvTitle.text = item.title
                tvSubtitle.text = item.subtitle
                tvRoom.text = item.room
                tvRoom.visibility = if (item.room.isNullOrBlank()) View.GONE else View.VISIBLE
                item.color?.let { card.strokeColor = it; card.strokeWidth = 6 }
                // Resets the stroke for an uncoloured card, since a recycled view may still show a
                // previous card's stroke.
                if (item.color == null) card.strokeWidth = 0
            }
            is HomeOverview.ChartItem -> HomeItemChartBinding.bind(view).apply {
                tvTotal.text = context.getString(R.string.home_chart_total, item.getTotal())
                bindBars(bars, item.getDataSet())
            }
            is HomeOverview.PaddingItem -> view.layoutParams = view.layoutParams.apply {
                // The height comes from a dimension resource, in pixels, and is set again on every
                // bind.
                height = context.resources.getDimensionPixelSize(item.paddingRes)
            }
            else -> when (item.viewType) {
                // Rows of no class handled above are bound by view type; any other type binds
                // nothing.
                TYPE_EMPTY_CHART -> HomeItemChartBinding.bind(view).apply {
                    tvTotal.setText(R.string.home_chart_empty)
                    // Clears bars a recycled chart view may still hold.
                    bars.removeAllViews()
                }
                // The adapter only reports the click; removing the row is up to the callback's
                // owner.
                TYPE_PROMO -> HomeItemPromoBinding.bind(view).btnDismiss.setOnClickListener { onPromoDismissed() }
            }
        }
    }

    /** One bar per day, as tall as that day's share of the busiest day. */
    private fun bindBars(bars: LinearLayout, dataSet: FloatArray) {
        bars.removeAllViews()
        // Empty data or a zero maximum falls back to 1, so there is no division by zero and
        // all-zero bars get the minimum height.
        val max = dataSet.maxOrNull()?.takeIf { it > 0f } ?: 1f
        val color = MaterialColors.getColor(bars, com.google.android.material.R.attr.colorPrimary)
        // Needs a fixed height in the container's layout params; the top padding is taken off.
        val height = bars.layoutParams.height - bars.paddingTop
        dataSet.forEach { value ->
            bars.addView(View(bars.context).apply {
                setBackgroundColor(color)
                // Widths are equal by weight; e.g. with 100 px, data [2, 4, 0] gives bars of 50,
                // 100 and 2 px, 2 being the minimum.
                layoutParams = LinearLayout.LayoutParams(0, (height * value / max).toInt().coerceAtLeast(2), 1f).apply {
                    marginStart = 4
                    marginEnd = 4
                }
            })
        }
    }

    /**
     * Each row's viewType must match one of these for onCreateViewHolder and the chart and promo
     * branches.
     */
    companion object {
        const val TYPE_SCHEDULE = 1
        const val TYPE_AGENDA = 2
        const val TYPE_TITLE = 3
        const val TYPE_LESSON_CARD = 4
        const val TYPE_CHART = 5
        const val TYPE_EMPTY_CHART = 6
        const val TYPE_LESSON = 8
        const val TYPE_PROMO = 9

        /**
         * Diffing defers to the rows' own identity and content checks.
         */
        private val DIFF = object : DiffUtil.ItemCallback<HomeItem>() {
            override fun areItemsTheSame(oldItem: HomeItem, newItem: HomeItem) = oldItem.areItemsTheSame(newItem)
            override fun areContentsTheSame(oldItem: HomeItem, newItem: HomeItem) = oldItem.areContentsTheSame(newItem)
        }
    }
}
