/*
 * Shows the given lessons in the order they are passed. setItems replaces the list, redraws every
 * row and reports the size to the count listener if one is set. Each row builds its subtitle from
 * the lesson's formatted time and room, and its indicator tint from the lesson or subject colour.
 */
package app.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.timetable.LessonWithOccurrenceIdAndDate
import databinding.LessonBinding
import zalbevik.android.gradehelper.utilities.MyApplication

/** The lessons of one day: colour, name, time and room; a tap reports the lesson. */
class LessonsAdapter(private val context: Context) : RecyclerView.Adapter<LessonsAdapter.ViewHolder>() {

    private var items: List<LessonWithOccurrenceIdAndDate> = emptyList()
    private var onItemClick: ((LessonWithOccurrenceIdAndDate) -> Unit)? = null
    private var onItemCountChanged: ((Int) -> Unit)? = null

    fun setItems(items: List<LessonWithOccurrenceIdAndDate>) {
        this.items = items
        notifyDataSetChanged()
        onItemCountChanged?.invoke(items.size)
    }

    fun setOnItemClick(listener: (LessonWithOccurrenceIdAndDate) -> Unit) {
        onItemClick = listener
    }

    fun setOnItemCountChanged(listener: (Int) -> Unit) {
        onItemCountChanged = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LessonBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val time = item.formatRange(context, MyApplication.getLocale(context))
        holder.binding.title.text = item.lessonName.orEmpty()
        // listOfNotNull drops a null time or blank room, giving "time · room", one of them alone,
        // or an empty subtitle.
        holder.binding.subtitle.text = listOfNotNull(time, item.lesson.room?.takeIf { it.isNotBlank() }).joinToString(" · ")
        // With no lesson or subject colour the tint is set to null, which clears any tint left on
        // a recycled holder.
        holder.binding.colorIndicator.imageTintList = (item.lesson.color ?: item.lesson.subject?.color)?.let {
            ColorStateList.valueOf(it)
        }
        // The lesson is captured at bind time and passed as is to the click listener.
        holder.binding.root.setOnClickListener { onItemClick?.invoke(item) }
    }

    class ViewHolder(val binding: LessonBinding) : RecyclerView.ViewHolder(binding.root)
}
