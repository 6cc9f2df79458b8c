/*
 * Turns agenda data into a flat list of rows (headers, lessons, events, spacers) and binds each
 * row to its own view holder. submitAgenda and submitEvents build that list, with addDayItems
 * adding the rows for one date, and hand it to an AsyncListDiffer. Every later lookup (item count,
 * view type, binding, sticky headers) reads the differ's currentList. Colors and click callbacks
 * are public mutable fields that the host sets; binding reads them each time. The sticky-header
 * methods walk backwards from a position to the nearest header and redraw it with the same helpers
 * the in-list header holders use.
 */
package agenda

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import app.livedata.ThemeAttributes
import app.timetable.LessonWithOccurrenceIdAndDate
import app.viewmodel.AgendaViewModel.ViewLayout
import app.viewmodel.AgendaViewModel.ViewOptions
import callbacks.ValueCallback
import zalbevik.android.gradehelper.R
import agenda.AgendaItem.AgendaItemType
import agenda.EventItem as EventListItem
import agenda.CardEventItem as EventListCardItem
import agenda.LessonItem as LessonListItem
import agenda.DateHeaderItem as DateListHeader
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Exam
import databinding.CardEventBinding
import databinding.DateHeaderBinding
import databinding.EventBinding
import databinding.EventContentBinding
import databinding.LessonBinding
import databinding.OverdueHeaderBinding
import databinding.SpacerBinding
import databinding.SpacerSmallBinding
import app.livedata.DateFormatters
import decoration.StickyHeaderItemDecoration
import java.text.MessageFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import util.ext.StringUtils
import util.ext.ViewUtils

/**
 * RecyclerView adapter for the agenda: binds the [AgendaItem] list
 * to the view holder for each [AgendaItemType].
 *
 * Also implements [StickyHeaderItemDecoration.StickyHeaderInterface] to provide
 * sticky date and overdue header views.
 */
class AgendaAdapter(private val context: Context) :
    RecyclerView.Adapter<AgendaAdapter.AgendaViewHolder>(),
    StickyHeaderItemDecoration.StickyHeaderInterface {

    // ── View holders ────────────────────────────────────────────────────

    abstract inner class AgendaViewHolder(v: View) : RecyclerView.ViewHolder(v)

    private inner class EventViewHolder(val binding: EventBinding) :
        AgendaViewHolder(binding.root) {
        /**
         * Both branches set the root background, because RecyclerView reuses holders and a
         * highlighted color would otherwise carry over to the next item bound here.
         */
        fun bind(item: EventListItem) {
            bindEventItem(item, binding.main)
            if (item.isEnabled) {
                binding.root.setBackgroundColor(highlightColor)
            } else {
                binding.root.setBackgroundColor(backgroundColor)
            }
            // Clicks on the content view report the event itself, while the separate action view
            // goes to its own callback, so the two taps can be handled differently.
            binding.main.root.setOnClickListener { onEventClick?.invoke(item.event) }
            binding.main.actionView.setOnClickListener { onEventActionClick?.invoke(item.event) }
        }
    }

    private inner class CardViewHolder(val binding: CardEventBinding) :
        AgendaViewHolder(binding.root) {
        /**
         * Same binding as EventViewHolder, but the highlight is applied to the card's background
         * instead of the root view.
         */
        fun bind(item: EventListItem) {
            bindEventItem(item, binding.main)
            if (item.isEnabled) {
                binding.card.setCardBackgroundColor(highlightColor)
            } else {
                binding.card.setCardBackgroundColor(backgroundColor)
            }
            binding.root.setOnClickListener { onEventClick?.invoke(item.event) }
            binding.main.actionView.setOnClickListener { onEventActionClick?.invoke(item.event) }
        }
    }

    private inner class LessonViewHolder(val binding: LessonBinding) :
        AgendaViewHolder(binding.root) {
        /**
         * The accent color is resolved from the theme on every bind rather than cached, so it
         * follows the theme of the view's current context.
         */
        fun bind(item: LessonListItem) {
            val context = binding.root.context
            val colorAccent = ThemeAttributes.resolveAttributeData(context, R.attr.colorSecondary)

            binding.title.text = item.title
            binding.title.setTextColor(colorAccent)

            binding.subtitle.text = item.subtitle
            // The subtitle uses the same accent at half alpha: the Int is wrapped as an ARGB
            // Compose Color, its alpha is set to 0.5, and it is converted back to an Int.
            binding.subtitle.setTextColor(Color(colorAccent).copy(alpha = 0.5F).toArgb())
            binding.colorIndicator.setColorFilter(item.color)

            // The branches are checked in order, so enabled wins over dimmed and dimmed wins over
            // compact. Each branch sets both spacers and the background, so a recycled holder
            // never keeps the previous item's layout.
            when {
                item.enabled -> {
                    binding.topSpace.visibility = View.VISIBLE
                    binding.bottomSpace.visibility = View.VISIBLE
                    binding.root.setBackgroundResource(R.drawable.bg_agenda_lesson_card_rounded)
                }

                item.dimmed -> {
                    binding.topSpace.visibility = View.VISIBLE
                    binding.bottomSpace.visibility = View.GONE
                    binding.root.setBackgroundResource(R.drawable.bg_agenda_lesson_card_rounded_top)
                }

                item.compact -> {
                    binding.topSpace.visibility = View.GONE
                    binding.bottomSpace.visibility = View.VISIBLE
                    binding.root.setBackgroundResource(R.drawable.bg_agenda_lesson_card_rounded_bottom)
                }

                else -> {
                    binding.topSpace.visibility = View.GONE
                    binding.bottomSpace.visibility = View.GONE
                    binding.root.setBackgroundResource(R.drawable.bg_agenda_lesson_card_rounded_default)
                }
            }

            // Runs after the background is chosen and uses the adapter-wide lessonColor at half
            // alpha, not the per-item color given to colorIndicator.
            ViewUtils.applyColor(
                binding.root,
                Color(lessonColor).copy(alpha = 0.5F).toArgb()
            )
        }
    }

    private inner class DateHeaderViewHolder(val binding: DateHeaderBinding) :
        AgendaViewHolder(binding.root) {
        fun bind(item: DateListHeader) {
            updateDateHeader(item, binding.title, binding.count)
        }
    }

    private inner class OverdueHeaderViewHolder(val binding: OverdueHeaderBinding) :
        AgendaViewHolder(binding.root) {
        /**
         * Hands the root view to the shared helper so that it gets the click listener and tint,
         * just like the sticky copy of this header.
         */
        fun bind(item: OverdueListHeader) {
            updateOverdueHeader(item, binding.root, binding.control, binding.title, binding.count)
        }
    }

    /**
     * Spacer holders take no data; bindItemHolder has no branch for them, so binding leaves them
     * as inflated.
     */
    private inner class SpacerViewHolder(binding: SpacerBinding) :
        AgendaViewHolder(binding.root)

    private inner class SpacerSmallViewHolder(binding: SpacerSmallBinding) :
        AgendaViewHolder(binding.root)

    // ── State ───────────────────────────────────────────────────────────

    private val differ = AsyncListDiffer(this, AgendaItemDiffCallback())

    /**
     * These colors stay 0 until the host assigns them, and holders read them at bind time, so they
     * should be set before the first list is submitted.
     */
    var backgroundColor: Int = 0
    var accentColor: Int = 0
    var lessonColor: Int = 0
    var highlightColor: Int = 0
    var onEventClick: ValueCallback<Event>? = null
    var onEventActionClick: ValueCallback<Event>? = null
    var onCheckClick: ValueCallback<Event>? = null
    /**
     * Receives the size of each newly built list right after it is submitted.
     */
    var onListChanged: ValueCallback<Int>? = null
    var onOverdueClick: (() -> Unit)? = null

    private val dateFormatter: DateTimeFormatter = DateFormatters.dateFormatter
    private val yearDateFormatter: DateTimeFormatter = DateFormatters.yearDateFormatter
    private val weekdayFormatter: DateTimeFormatter = DateFormatters.weekdayFormatter

    /**
     * The size of the last list built by a submit call. It can differ from getItemCount until the
     * differ has applied that list.
     */
    private var listSize = 0

    /**
     * The type of the last header drawn by bindHeaderView. onOverdueHeaderClick uses it to decide
     * whether a tap on the sticky header belongs to the overdue section.
     */
    private var lastViewType: AgendaItemType? = null

    /** Returns the date for [position] by looking up the enclosing [DateListHeader]. */
    fun getDateForPosition(position: Int): LocalDate? {
        // Returns null when the enclosing header is the overdue header or the list is empty,
        // because only a DateListHeader carries a date.
        val headerPos = findHeaderPosition(position)
        return (differ.currentList.getOrNull(headerPos) as? DateListHeader)?.date
    }

    // ── Adapter overrides ───────────────────────────────────────────────

    override fun getItemCount(): Int = differ.currentList.size

    /**
     * Positions outside the current list map to the ITEM type, which onCreateViewHolder turns into
     * a plain EventViewHolder.
     */
    override fun getItemViewType(position: Int): Int =
        if (position in differ.currentList.indices) {
            differ.currentList[position].type.viewTypeId()
        } else {
            AgendaItemType.ITEM.viewTypeId()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AgendaViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Every view type id not matched below, ITEM included, falls through to EventViewHolder.
        return when (viewType) {
            AgendaItemType.DATE_HEADER.viewTypeId() -> DateHeaderViewHolder(
                DateHeaderBinding.inflate(inflater, parent, false)
            )

            AgendaItemType.OVERDUE_HEADER.viewTypeId() -> OverdueHeaderViewHolder(
                OverdueHeaderBinding.inflate(inflater, parent, false)
            )

            AgendaItemType.CARD.viewTypeId() -> CardViewHolder(
                CardEventBinding.inflate(inflater, parent, false)
            )

            AgendaItemType.LESSON.viewTypeId() -> LessonViewHolder(
                LessonBinding.inflate(inflater, parent, false)
            )

            AgendaItemType.SPACER.viewTypeId() -> SpacerViewHolder(
                SpacerBinding.inflate(inflater, parent, false)
            )

            AgendaItemType.SPACER_SMALL.viewTypeId() -> SpacerSmallViewHolder(
                SpacerSmallBinding.inflate(inflater, parent, false)
            )

            else -> EventViewHolder(
                EventBinding.inflate(inflater, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: AgendaViewHolder, position: Int) =
        bindItemHolder(holder, position)

    // ── Sticky header callbacks (StickyHeaderInterface) ─────────────────

    override fun isHeader(itemPosition: Int): Boolean {
        // Out-of-range positions count as non-headers, which lets findHeaderPosition start from
        // any index.
        val item = differ.currentList.getOrNull(itemPosition) ?: return false
        return item.type == AgendaItemType.DATE_HEADER ||
                item.type == AgendaItemType.OVERDUE_HEADER
    }

    override fun getHeaderLayoutRes(headerPosition: Int): Int {
        // When the position is out of range, the date header layout is used by default.
        val item = differ.currentList.getOrNull(headerPosition) ?: return R.layout.list_item_agenda_date_header
        return if (item.type == AgendaItemType.OVERDUE_HEADER) {
            R.layout.list_item_agenda_overdue_header
        } else {
            R.layout.list_item_agenda_date_header
        }
    }

    override fun bindHeaderView(header: View?, headerPosition: Int) {
        header ?: return
        // Unlike the other sticky-header methods, this indexes the list directly, so
        // headerPosition has to be a valid index.
        val item = differ.currentList[headerPosition]
        when {
            // Both the type tag and the runtime class must match before the cast helpers run; an
            // item failing both checks still gets the background and lastViewType below.
            item.type == AgendaItemType.DATE_HEADER && item is DateListHeader -> {
                val title = header.findViewById<TextView>(R.id.title)
                val count = header.findViewById<TextView>(R.id.count)
                updateDateHeader(item, title, count)
            }

            item.type == AgendaItemType.OVERDUE_HEADER && item is OverdueListHeader -> {
                val control = header.findViewById<ImageView>(R.id.control)
                val title = header.findViewById<TextView>(R.id.title)
                val count = header.findViewById<TextView>(R.id.count)
                updateOverdueHeader(item, header, control, title, count)
            }
        }
        lastViewType = item.type
        // The detached header copy is painted with the adapter background on every bind.
        header.setBackgroundColor(backgroundColor)
    }

    override fun findHeaderPosition(itemPosition: Int): Int {
        // Walks backwards to the nearest header. Example: with [overdue header, event, event,
        // spacer, date header, event], positions 1 to 3 return 0 and position 5 returns 4. If no
        // header is found, the result is 0.
        var pos = itemPosition
        while (pos >= 0) {
            if (isHeader(pos)) return pos
            pos--
        }
        return 0
    }

    override fun onOverdueHeaderClick() {
        // The sticky header only forwards the tap when the header drawn last was the overdue one,
        // so taps on a sticky date header are ignored.
        if (lastViewType == AgendaItemType.OVERDUE_HEADER) {
            onOverdueClick?.invoke()
        }
    }

    // ── Data binding ────────────────────────────────────────────────────

    private fun bindItemHolder(holder: AgendaViewHolder, position: Int) {
        // Each holder class is paired with the item class it casts to. A mismatch between
        // viewTypeId and the actual item class would fail with a ClassCastException here.
        when (holder) {
            is EventViewHolder -> holder.bind(differ.currentList[position] as EventListItem)
            is CardViewHolder -> holder.bind(differ.currentList[position] as EventListCardItem)
            is LessonViewHolder -> holder.bind(differ.currentList[position] as LessonListItem)
            is DateHeaderViewHolder -> holder.bind(differ.currentList[position] as DateListHeader)
            is OverdueHeaderViewHolder -> holder.bind(differ.currentList[position] as OverdueListHeader)
        }
    }

    /**
     * Builds a flat list without date headers: the optional lessons, a small spacer, then one card
     * per event. The event whose id equals extras is the one flagged for highlighting.
     */
    fun submitEvents(
        viewOptions: ViewOptions,
        events: List<Event>,
        showDate: Boolean,
        lessons: List<LessonWithOccurrenceIdAndDate>? = null,
        extras: String? = null
    ) {
        val flatList = mutableListOf<AgendaItem>()
        if (viewOptions.isShowingLessons) {
            // The three flags tell a lesson whether it is the only one, the first one or the last
            // one. With three lessons, index 0 gets (false, true, false) and index 2 gets (false,
            // false, true).
            lessons?.forEachIndexed { index, item ->
                flatList.add(
                    LessonListItem(
                        context,
                        item,
                        lessons.size == 1,
                        index == 0,
                        index == lessons.size - 1
                    )
                )
            }
            // The small spacer depends only on events being present, so it is added even when
            // lessons is null or empty.
            if (events.isNotEmpty()) {
                flatList.add(SpacerSmallItem())
            }
        }
        events.forEach {
            flatList.add(
                EventListCardItem(
                    it,
                    it.id == extras,
                    showDate
                )
            )
        }
        listSize = flatList.size
        // submitList diffs against the old list on a background thread, so currentList may still
        // hold the previous list when onListChanged fires just below.
        differ.submitList(flatList)
        onListChanged?.invoke(listSize)
    }

    fun submitAgenda(
        viewOptions: ViewOptions,
        eventsByDate: Map<LocalDate, List<Event>>,
        lessonsByDate: Map<LocalDate, List<LessonWithOccurrenceIdAndDate>>,
        overdue: List<Event>,
        extras: String?
    ) {
        // today is read once, so every date in the UPCOMING range is offset from the same day even
        // if the clock passes midnight during the build.
        val today = LocalDate.now()
        val flatAgenda = mutableListOf<AgendaItem>()

        // The overdue section exists only in the UPCOMING layout and only when something is
        // overdue. Its header always shows the count, but the events are listed only while the
        // section is expanded.
        if (viewOptions.layout == ViewLayout.UPCOMING &&
            overdue.isNotEmpty()
        ) {
            flatAgenda.add(OverdueListHeader(viewOptions.isShowingOverdue, overdue.size))

            if (viewOptions.isShowingOverdue) {
                overdue.forEach {
                    flatAgenda.add(EventListItem(it, it.id == extras, true))
                }
            }
            flatAgenda.add(SpacerItem())
        }

        when (viewOptions.layout) {
            // The LIST layout shows only dates that have events, in ascending order; lessonsByDate
            // is consulted only for those dates.
            ViewLayout.LIST -> eventsByDate.keys.sorted()
                .forEach { addDayItems(eventsByDate, lessonsByDate, flatAgenda, viewOptions, this, extras, it) }
            else -> {
                // Today plus the following 365 days
                for (offset in 0L..365L) {
                    // Every day gets a header and a spacer even without content, so this layout
                    // produces at least 366 × 2 = 732 items.
                    addDayItems(eventsByDate, lessonsByDate, flatAgenda, viewOptions, this, extras, today.plusDays(offset))
                }
            }
        }

        listSize = flatAgenda.size
        differ.submitList(flatAgenda)
        onListChanged?.invoke(listSize)
    }

    // ── Shared view-holder helpers ──────────────────────────────────────

    private fun bindEventItem(item: EventListItem, b: EventContentBinding) {
        // Every visual property below is set on both branches, so a recycled row keeps nothing
        // from the event it showed before.
        val context = b.root.context

        b.title.text = item.title
        // The bitwise or/and only toggles the strike-through bit and keeps the TextView's other
        // paint flags intact.
        b.title.paintFlags =
            if (item.event.isDone) b.title.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            else b.title.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

        b.note.text = item.event.note ?: ""
        b.note.visibility =
            if (item.event.note.isNullOrEmpty()) View.GONE else View.VISIBLE
        b.date.visibility = if (item.isVisible) View.VISIBLE else View.GONE
        b.dateIcon.visibility = if (item.isVisible) View.VISIBLE else View.GONE

        // The year is left out of the date only when the event falls in the current calendar year.
        val date = LocalDate.now()
        val sameYear = date.year == item.event.date.year

        val dateFmt = if (sameYear) dateFormatter else yearDateFormatter

        val dateFormatted = StringUtils.cleanDate(dateFmt.format(item.event.date))

        b.date.text = dateFormatted

        b.check.let {
            // An exam is tinted with its subject color, or the toolbar tint if it has no subject,
            // whatever its done state. Other events switch between the primary color and the
            // toolbar tint depending on isDone.
            val color = when (item.event) {
                is Exam -> item.event.subject?.color
                    ?: ThemeAttributes.resolveAttributeData(context, R.attr.colorToolbarTint)

                else -> {
                    if (item.event.isDone) {
                        ThemeAttributes.resolveAttributeData(context, R.attr.colorPrimary)
                    } else {
                        ThemeAttributes.resolveAttributeData(context, R.attr.colorToolbarTint)
                    }
                }
            }
            it.setColorFilter(color)

            // Exams always show the marked radio icon; other events show a filled or empty circle
            // depending on isDone.
            val drawableRes = when (item.event) {

                is Exam -> R.drawable.ic_radiobox_marked
                else -> {
                    if (item.event.isDone) {
                        R.drawable.ic_circle_check_fill
                    } else {
                        R.drawable.ic_circle_nocheck
                    }
                }
            }
            it.setImageResource(drawableRes)

            // The check listener passes the event to onCheckClick; what happens next, such as
            // toggling it done, is up to the host.
            it.setOnClickListener {
                onCheckClick?.invoke(item.event)
            }
        }

        // Subject info
        b.subject.text = item.subjectName ?: ""
        b.subject.visibility =
            if (item.subjectName != null) View.VISIBLE else View.GONE
        // Falls back to opaque gray (0xFF888888) when subjectColor is null.
        b.subjectColor.setColorFilter(item.subjectColor ?: 0xFF888888.toInt())
        b.subjectColor.visibility =
            if (item.subjectName != null) View.VISIBLE else View.GONE

        // Reminders
        val remindAt = item.event.remindAtList
        b.remindersIcon.visibility =
            if (remindAt.isNullOrEmpty()) View.GONE else View.VISIBLE
        // A null list counts as zero, although the icon and the count are hidden for both null and
        // empty.
        b.remindersCount.text = String.format(Locale.getDefault(), "%d", remindAt?.size ?: 0)
        b.remindersCount.visibility =
            if (remindAt.isNullOrEmpty()) View.GONE else View.VISIBLE

        // Steps
        val steps = item.event.steps
        b.stepsIcon.visibility =
            if (steps.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Shows steps with a non-null date over all steps. Example: three steps of which two have
        // a date show "2/3".
        b.stepsCount.text = String.format(
            Locale.getDefault(), "%d/%d",
            steps?.count { it.date != null } ?: 0,
            steps?.size ?: 0
        )
        b.stepsCount.visibility =
            if (steps.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * A header whose position is 0 or less counts as empty, which dims its title and hides the day
     * count.
     */
    private fun updateDateHeader(item: DateListHeader, title: TextView, count: TextView) {
        val context = title.context
        val now = LocalDate.now()
        val hasEvents = item.position > 0
        if (hasEvents && item.date.isAfter(now)) {
            // DAYS.between(date, now) is negative for a future date, so abs turns it into a
            // positive count. Example: now the 10th and the date the 13th gives -3, so the count
            // shows 3.
            val countDays = abs(ChronoUnit.DAYS.between(item.date, now))
            val resource = context.getString(R.string.days_format)
            // MessageFormat treats single quotes as escapes, so they are doubled
            count.text = MessageFormat.format(resource.replace("'", "''"), countDays)

            val colorAccent = ThemeAttributes.resolveAttributeData(context, R.attr.colorSecondary)
            ViewUtils.applyColor(count, colorAccent)

            // The countdown appears only for dates up to 30 days ahead; today never gets one
            // because isAfter is false.
            count.visibility = if (countDays <= 30L) View.VISIBLE else View.GONE
        } else {
            count.visibility = View.GONE
        }

        val date = weekdayFormatter.format(item.date)
        val dateStr = StringUtils.cleanDate(date)
        // The year is added only for dates outside the current year, matching the rule used for
        // event rows.
        val dateMonthYearStr = if (now.year == item.date.year) {
            StringUtils.cleanDate(dateFormatter.format(item.date))
        } else {
            StringUtils.cleanDate(yearDateFormatter.format(item.date))
        }

        title.alpha = if (hasEvents) 1f else 0.48f
        // Today and tomorrow get a prefix label; every title joins its parts with a bullet
        // (U+2022).
        title.text = when {
            item.date == now -> {
                "${context.getString(R.string.label_today)} \u2022 $dateStr \u2022 $dateMonthYearStr"
            }

            item.date == now.plusDays(1) -> {
                "${context.getString(R.string.label_tomorrow)} \u2022 $dateStr \u2022 $dateMonthYearStr"
            }

            else -> {
                "$dateStr \u2022 $dateMonthYearStr"
            }
        }
    }

    /**
     * Shared by the in-list holder and the sticky header, so both look alike and both call
     * onOverdueClick when tapped.
     */
    private fun updateOverdueHeader(
        item: OverdueListHeader,
        view: View,
        imageView: ImageView,
        titleView: TextView,
        countView: TextView
    ) {
        val context = view.context
        val colorAccent = ThemeAttributes.resolveAttributeData(context, R.attr.colorSecondary)

        titleView.text = context.resources.getString(R.string.task_overdue)
        countView.text = String.format(Locale.getDefault(), "%d", item.count)
        ViewUtils.applyColor(countView, colorAccent)

        imageView.visibility = View.VISIBLE
        // The control icon is turned 90 degrees while the section is expanded and left unrotated
        // while it is collapsed.
        imageView.rotation = if (item.isExpanded) 90f else 0f
        imageView.setColorFilter(colorAccent)

        view.setOnClickListener { onOverdueClick?.invoke() }
    }

    // ── Companion ───────────────────────────────────────────────────────

    companion object {
        /**
         * It lives in the companion and so has no implicit adapter; the adapter is passed in only
         * to supply the context that lesson items need.
         */
        private fun addDayItems(
            agenda: Map<LocalDate, List<Event>>,
            lessons: Map<LocalDate, List<LessonWithOccurrenceIdAndDate>>,
            flatAgenda: MutableList<AgendaItem>,
            viewOptions: ViewOptions,
            adapter: AgendaAdapter,
            extras: String?,
            date: LocalDate
        ) {
            // Example: a day with two lessons and one event, with lessons shown, yields header,
            // small spacer, lesson, lesson, small spacer, event, spacer.
            val events = agenda[date]
            val dayLessons = lessons[date]
            // The header always gets the day's event count, with 0 when the date has no entry in
            // the map.
            flatAgenda.add(DateListHeader(date, events?.size ?: 0))
            if (viewOptions.isShowingLessons && !dayLessons.isNullOrEmpty()) {
                flatAgenda.add(SpacerSmallItem())
                dayLessons.forEachIndexed { index, item ->
                    flatAgenda.add(
                        LessonListItem(
                            adapter.context,
                            item,
                            dayLessons.size == 1,
                            index == 0,
                            index == dayLessons.size - 1
                        )
                    )
                }
                // The trailing small spacer is added only when events follow, so a day with
                // lessons alone ends with its final SpacerItem.
                if (!events.isNullOrEmpty()) {
                    flatAgenda.add(SpacerSmallItem())
                }
            }
            if (events != null) {
                for (event in events) {
                    // The last flag is false for every day row, whereas overdue rows get true.
                    flatAgenda.add(
                        EventListItem(
                            event,
                            event.id == extras,
                            false
                        )
                    )
                }
            }
            // Each day ends with a full spacer, so consecutive days are always separated, even
            // empty ones.
            flatAgenda.add(SpacerItem())
        }
    }
}
