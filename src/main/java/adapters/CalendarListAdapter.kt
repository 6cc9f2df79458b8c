/*
 * Builds the selected day's rows in code rather than inflating a layout. Each Holder keeps the
 * dot, both text views and the menu button, so binding needs no view lookups. The items list is
 * mixed: setItems puts the given events first, then the date's sorted lessons, and
 * onBindViewHolder branches on each item's runtime type. Every callback defaults to a no-op
 * lambda, so none must be set before rows are bound.
 */
package adapters

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.timetable.LessonWithOccurrenceIdAndDate
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Exam
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Reminder
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDate

/**
 * The selected day's list under the calendar: its events (title, subject, a menu button), then
 * its lessons (name, time range, room). Each row is a colour dot and two lines of text.
 */
class CalendarListAdapter(private val context: Context) : RecyclerView.Adapter<CalendarListAdapter.Holder>() {

    class Holder(val row: LinearLayout, val dot: View, val title: TextView, val subtitle: TextView, val menu: ImageButton) :
        RecyclerView.ViewHolder(row)

    /**
     * setItems fills this only with Event and LessonWithOccurrenceIdAndDate values, the two types
     * onBindViewHolder handles.
     */
    private var items: List<Any> = emptyList()
    private var onEventClick: (Event) -> Unit = {}
    private var onLessonClick: (LessonWithOccurrenceIdAndDate) -> Unit = {}
    private var onEventMenuClick: (Event) -> Unit = {}
    private var onItemCountChanged: (Int) -> Unit = {}

    fun setOnEventClickListener(listener: (Event) -> Unit) {
        onEventClick = listener
    }

    fun setOnLessonClickListener(listener: (LessonWithOccurrenceIdAndDate) -> Unit) {
        onLessonClick = listener
    }

    fun setOnEventMenuClickListener(listener: (Event) -> Unit) {
        onEventMenuClick = listener
    }

    fun setOnItemCountChangedListener(listener: (Int) -> Unit) {
        onItemCountChanged = listener
    }

    /** Shows the events and the lessons held on the date, the lessons in order of their start. */
    fun setItems(events: List<Event>, lessons: List<LessonWithOccurrenceIdAndDate>, date: LocalDate) {
        // Events are kept as given and are not filtered by date; only lessons are. A null start
        // period or start minutes counts as 0, so such lessons sort first. With equal periods,
        // minutes decide: period 1 at 480 comes before period 1 at 600.
        items = events + lessons.filter { it.date == date }
                .sortedWith(compareBy({ it.startPeriod ?: 0 }, { it.startMinutes ?: 0 }))
        notifyDataSetChanged()
        // Reports the combined count of events and lessons.
        onItemCountChanged(items.size)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // density turns dp into pixels: at density 2, the 16 dp pad is 32 px and the 12 dp dot is
        // 24 px.
        val density = context.resources.displayMetrics.density
        val pad = (16 * density).toInt()
        val dot = View(context)
        val title = TextView(context).apply { textSize = 16f }
        val subtitle = TextView(context).apply { textSize = 14f }
        val menu = ImageButton(context).apply {
            setImageResource(R.drawable.ic_dots_vertical_grey600_24dp)
            // Clearing the background leaves only the icon, with no button surface behind it.
            background = null
        }
        val texts = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(subtitle)
        }
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The start side gets the full pad; the top, end and bottom get half of it.
            setPadding(pad, pad / 2, pad / 2, pad / 2)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(dot, LinearLayout.LayoutParams((12 * density).toInt(), (12 * density).toInt()).apply { marginEnd = pad })
            // Zero width with weight 1 lets the text column take all width the dot and menu leave,
            // which pushes the menu to the end.
            addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(menu)
        }
        return Holder(row, dot, title, subtitle, menu)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        when (val item = items[position]) {
            is Event -> {
                // A reminder has no subject, so its subtitle is null and bind hides that line.
                val (color, subject) = when (item) {
                    is Homework -> item.subject?.color to item.subject?.name
                    is Exam -> item.subject?.color to item.subject?.name
                    is Reminder -> item.color to null
                }
                bind(holder, color, item.title, subject)
                // The menu must be made visible again here because lesson rows hide it and holders
                // are recycled.
                holder.menu.visibility = View.VISIBLE
                holder.menu.setOnClickListener { onEventMenuClick(item) }
                holder.row.setOnClickListener { onEventClick(item) }
            }
            is LessonWithOccurrenceIdAndDate -> {
                val time = item.formatRange(context, MyApplication.getLocale(context))
                // The lesson's own colour wins; the subject's colour is used only when the lesson
                // has none.
                bind(holder, item.lesson.color ?: item.lesson.subject?.color, item.lessonName,
                    listOfNotNull(time, item.lesson.room?.takeIf { it.isNotBlank() }).joinToString(" · "))
                holder.menu.visibility = View.GONE
                holder.row.setOnClickListener { onLessonClick(item) }
            }
        }
    }

    private fun bind(holder: Holder, color: Int?, title: String?, subtitle: String?) {
        holder.dot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // A null colour falls back to one fixed colour, so every dot is drawn.
            setColor(color ?: 0xFF9E9E9E.toInt())
        }
        holder.title.text = title.orEmpty()
        holder.subtitle.text = subtitle.orEmpty()
        // A null or blank subtitle hides its view, and the title stands alone in the row.
        holder.subtitle.visibility = if (subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
    }
}
