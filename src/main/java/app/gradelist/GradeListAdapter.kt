/*
 * Turns subjects, grades and next-lesson data into a scrolling list: an optional summary chart
 * card at the top, then one card per subject. updateData builds the item list and hands it to an
 * AsyncListDiffer. The differ compares the new list with the old one and tells the adapter which
 * rows changed. getItemCount, getItemViewType and bind all read differ.currentList, so they always
 * describe the same snapshot. User actions leave through the nullable callback fields, which the
 * host must set before taps can have any effect.
 */
package app.gradelist

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ItemChartBinding
import app.databinding.ItemSubjectBinding
import app.livedata.DateFormatting
import app.livedata.resolveAttributeData
import app.navigation.AppCategory
import app.planner.storage.Grade
import util.ext.capitalizeFirst
import app.timetable.LessonWithOccurrenceIdAndDate
import app.timetable.TimetableUtils
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.GradeCalculator
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.view.circularprogressview.CustomCircularProgressView
import java.time.format.DateTimeFormatter
import java.util.Arrays

/**
 * The context supplies the locale, the grade color settings, theme attributes, strings and popup
 * menus.
 */
class GradeListAdapter(private val context: Context) : RecyclerView.Adapter<GradeListAdapter.ItemHolder>() {

    companion object {
        private const val VIEW_TYPE_NORMAL = 0
        private const val VIEW_TYPE_GRAPH = 1
    }

    /**
     * Holds the list currently shown; it is assigned once in init and replaced only through
     * submitList in updateData.
     */
    private var differ: AsyncListDiffer<Item>
    /**
     * The subject callbacks receive the subject id; while a callback is null, the matching tap
     * does nothing.
     */
    var subjectClick: ((String) -> Unit)? = null
    var editClick: ((String) -> Unit)? = null
    var deleteClick: ((String) -> Unit)? = null
    var gradesClick: ((AppCategory) -> Unit)? = null
    var countChanged: ((Int) -> Unit)? = null
    /**
     * Resolved from the theme's colorSurface in init; selectedColor starts equal to it, so
     * highlighted cards look no different until the host sets another value before binding.
     */
    var surfaceColor = 0
    var selectedColor = 0

    private val locale = MyApplication.getLocale(context)
    /**
     * The "EEEE" pattern yields the full weekday name in the app locale.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("EEEE", locale)
    /**
     * May be null, in which case subject rings and the chart fall back to dark gray.
     */
    private val gradeSettings = MyApplication.getGradeColors(context)

    init {
        differ = AsyncListDiffer(this, DiffCallback())
        surfaceColor = context.resolveAttributeData(R.attr.colorSurface)
        selectedColor = surfaceColor
    }

    // view holders ------------------------------------------------------------------------------
    abstract class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private inner class SubjectHolder(val binding: ItemSubjectBinding) : ItemHolder(binding.root) {

        fun bind(item: SubjectItem?) {
            val baseColor = gradeSettings?.colorForValue(context, item?.grade.toString())
                ?: Color.DKGRAY
            // Same RGB as the grade color at alpha 80 of 255 (about 31% opacity), used as the
            // ring's unfilled track.
            val progressBgColor = Color.argb(
                80,
                Color.red(baseColor),
                Color.green(baseColor),
                Color.blue(baseColor)
            )

            binding.nameText.text = item?.name ?: ""
            binding.subtitleText.text = item?.subtitle ?: ""
            if (item?.highlighted == true)
                binding.card.setCardBackgroundColor(selectedColor)
            else
                binding.card.setCardBackgroundColor(surfaceColor)

            binding.gradeProgress.apply {
                val gradeInt = item?.grade?.toFloat() ?: 0f
                // The ring is hidden when the grade is exactly 0 or the item is null.
                visibility = if (gradeInt != 0f) View.VISIBLE else View.GONE
                setProperties(
                    bundleOf(
                        CustomCircularProgressView.KEY_PROGRESS to gradeInt,
                        CustomCircularProgressView.KEY_PROGRESS_COLOR to baseColor,
                        CustomCircularProgressView.KEY_BACKGROUND_COLOR to progressBgColor,
                        CustomCircularProgressView.KEY_STROKE_WIDTH to 0.25f
                    )
                )
            }


            // Listeners are reassigned on every bind, so a recycled holder reports the id of the
            // item it now shows, not the one it showed before.
            itemView.setOnClickListener { item?.subjectId?.let { subjectClick?.invoke(it) } }
            // A new popup is built on each tap; returning true marks edit and delete as handled.
            binding.menuAnchor.setOnClickListener {
                PopupMenu(context, binding.menuAnchor).apply {
                    inflate(R.menu.menu_subject_fragment_list_item)
                    setOnMenuItemClickListener {
                        when (it.itemId) {
                            R.id.action_edit -> {
                                item?.subjectId?.let { editClick?.invoke(it) }
                                true
                            }

                            R.id.action_delete -> {
                                item?.subjectId?.let { deleteClick?.invoke(it) }
                                true
                            }

                            else -> false
                        }
                    }
                    show()
                }
            }
        }
    }

    private inner class ChartHolder(val binding: ItemChartBinding) : ItemHolder(binding.root) {

        /**
         * Runs once per holder, so chart setup and the button listener are not repeated on
         * rebinds; the card color is fixed at creation, and a later surfaceColor change does not
         * reach existing chart holders.
         */
        init {
            GradeChartHelper.setupChart(context, binding.lcGraph)
            binding.card.setCardBackgroundColor(surfaceColor)
            binding.gradesButton.setOnClickListener { gradesClick?.invoke(AppCategory.GRADES) }
        }

        fun bindChart(chart: ChartItem?) {
            // These defaults remain if gradeSettings is null or rounding throws; the inner try
            // lets a color failure still show the formatted average.
            var average = "-"
            var color = Color.DKGRAY
            gradeSettings?.let { settings ->
                try {
                    val formatted = DateFormatting.trimTrailingZeros(
                        settings.roundGrade(chart?.average?.toFloat() ?: 0f)
                    )
                    try {
                        color = settings.colorForAverage(context, chart?.average?.toFloat() ?: 0f)
                    } catch (_: Exception) {
                    }
                    average = formatted
                } catch (_: Exception) {
                }
            }
            binding.averageText.text = average
            GradeChartHelper.drawChart(binding.lcGraph, chart?.chartData ?: arrayOf(), color)
        }

    }

    // diff callback -----------------------------------------------------------------------------
    private inner class DiffCallback : DiffUtil.ItemCallback<Item>() {

        /**
         * Chart items always count as the same item, so a changed chart is rebound in place
         * instead of being removed and inserted.
         */
        override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean {
            return isSameItem(oldItem, newItem)
        }

        override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean {
            return contentsMatch(oldItem, newItem)
        }

        fun isSameItem(oldItem: Item, newItem: Item): Boolean {
            if (oldItem.viewType != newItem.viewType)
                return false

            // Subject rows are matched by subjectId, which keeps a row's identity when its name or
            // grade changes.
            return if (oldItem.viewType == VIEW_TYPE_NORMAL)
                (oldItem as? SubjectItem)?.subjectId == (newItem as? SubjectItem)?.subjectId
            else
                true
        }

        /**
         * Chart data is compared with Arrays.equals because arrays compare by reference under ==;
         * subjectId is left out because areItemsTheSame has already matched it.
         */
        fun contentsMatch(oldItem: Item, newItem: Item): Boolean {
            return if (oldItem.viewType == VIEW_TYPE_GRAPH) {
                val o = oldItem as? ChartItem
                val n = newItem as? ChartItem
                o != null && n != null &&
                        o.average == n.average && Arrays.equals(o.chartData, n.chartData)
            } else {
                val o = oldItem as? SubjectItem
                val n = newItem as? SubjectItem
                o != null && n != null &&
                        o.name == n.name &&
                        o.subtitle == n.subtitle &&
                        o.grade == n.grade &&
                        o.highlighted == n.highlighted
            }
        }

    }

    // data classes ------------------------------------------------------------------------------
    private abstract class Item(val viewType: Int)
    private class ChartItem(val chartData: Array<Float?>, val average: Double) :
        Item(VIEW_TYPE_GRAPH)

    /**
     * Declared inner so it can reach context, dateFormatter and locale; the subtitle is built once
     * at construction, not at bind time.
     */
    private inner class SubjectItem(
        subject: Subject,
        occurrence: LessonWithOccurrenceIdAndDate?,
        val grade: Double,
        val highlighted: Boolean
    ) : Item(VIEW_TYPE_NORMAL) {
        val name = subject.name
        val subjectId = subject.id
        val subtitle = occurrence?.let {
            val date = it.date
            // Produces a subtitle such as "Monday • <time slot>"; capitalizeFirst covers locales
            // whose weekday names start lowercase.
            val dayName = dateFormatter.format(date).capitalizeFirst()
            val timeSlot = TimetableUtils.formatTimeSlot(
                context,
                it.startMinutes,
                occurrence.startPeriod,
                it.lesson.timetable?.durationUnit ?: Timetable.DurationUnit.HOUR,
                locale
            )
            "$dayName • $timeSlot"
        } ?: context.getString(R.string.timetable_no_classes)
    }

    // functions ---------------------------------------------------------------------------------
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ItemHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Any view type other than the graph gets a subject card.
        return when (viewType) {
            VIEW_TYPE_GRAPH -> {
                val binding = ItemChartBinding.inflate(layoutInflater, parent, false)
                ChartHolder(binding)
            }

            else -> {
                val binding = ItemSubjectBinding.inflate(layoutInflater, parent, false)
                SubjectHolder(binding)
            }
        }
    }

    fun bind(holder: ItemHolder, position: Int) {
        if (holder is SubjectHolder) {
            // The safe casts pass null on a type mismatch, and the holders then render their
            // defaults.
            val item = differ.currentList[position] as? SubjectItem
            holder.bind(item)
        } else if (holder is ChartHolder) {
            val item = differ.currentList[position] as? ChartItem
            holder.bindChart(item)
        }
    }

    fun updateData(
        subjects: List<Subject>,
        grades: List<Grade>,
        lessonsBySubjectId: Map<String, LessonWithOccurrenceIdAndDate>,
        highlightedSubjectId: String?
    ) {
        val list = mutableListOf<Item>()

        // The overall average is the mean of the per-subject averages above 0; for example, 2.0,
        // 3.0 and 0 give a sum of 5.0 and a count of 2, so the chart shows 2.5.
        var gradeAverage = 0.0
        var gradeCount = 0.0
        // Sorting by name fixes the row order, so the differ sees stable positions across updates.
        subjects.sortedBy { it.name }.forEach { subject ->
            val gradesOfSubject = grades.filter { it.subject?.id == subject.id }
            val average = GradeCalculator.calculate(2, gradesOfSubject)

            if (average > 0) {
                gradeCount++
                gradeAverage += average
            }

            val occurrence = lessonsBySubjectId[subject.id]
            val item =
                SubjectItem(subject, occurrence, average, subject.id == highlightedSubjectId)
            list.add(item)
        }

        // The chart card exists only when at least one subject has a positive average, and it is
        // inserted at index 0 so it sits above all subjects.
        if (gradeCount > 0)
            ChartItem(
                GradeChartHelper.buildChartData(grades),
                if (gradeCount > 0) gradeAverage / gradeCount else 0.0
            ).let { list.add(0, it) }

        // The diff runs in the background, so currentList changes later; countChanged fires at
        // once with the new size, which includes the chart card when present.
        differ.submitList(list)
        countChanged?.invoke(list.size)
    }

    // overrides ---------------------------------------------------------------------------------
    override fun getItemCount(): Int {
        // Reads the differ's list rather than the one last built, so counts match the rows the
        // adapter has actually been told about.
        return differ.currentList.size
    }

    override fun getItemViewType(position: Int): Int {
        // The view type comes from the item itself, which keeps onCreateViewHolder and the diff
        // callback consistent.
        return differ.currentList[position].viewType
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        bind(holder, position)
    }
}
