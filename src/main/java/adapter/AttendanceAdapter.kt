/*
 * Lists attendance records, newest first, and reformats them on each bind. setItems replaces the
 * list, redraws every row and reports the new size. Each bound row reads the click and delete
 * callbacks at tap time, so they may be set before or after binding. A count listener set after
 * setItems hears nothing until the next setItems call.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.planner.storage.Attendance
import databinding.ItemAttendanceBinding
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** The attendance entries, newest first: a tap opens one, a long press asks to delete it. */
class AttendanceAdapter(private val context: Context) : RecyclerView.Adapter<AttendanceAdapter.Holder>() {

    class Holder(val binding: ItemAttendanceBinding) : RecyclerView.ViewHolder(binding.root)

    private var items: List<Attendance> = emptyList()
    private var onItemClick: ((Attendance) -> Unit)? = null
    private var onItemDelete: ((Attendance) -> Unit)? = null
    private var onItemCountChanged: ((Int) -> Unit)? = null
    /**
     * Both formatters are built once, when the adapter is constructed, from the locale
     * MyApplication gives for the context. Later locale changes don't reach them until a new
     * adapter is made.
     */
    private val dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(MyApplication.getLocale(context))
    private val timeFormat = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        .withLocale(MyApplication.getLocale(context))

    fun setOnItemClickListener(listener: (Attendance) -> Unit) { onItemClick = listener }

    fun setOnItemDeleteListener(listener: (Attendance) -> Unit) { onItemDelete = listener }

    fun setOnItemCountChangedListener(listener: (Int) -> Unit) { onItemCountChanged = listener }

    fun setItems(list: List<Attendance>) {
        // The result is a new sorted list, so the caller's list keeps its order.
        // sortedByDescending is stable, so entries with equal datetime keep their given order.
        items = list.sortedByDescending { it.datetime }
        notifyDataSetChanged()
        // The count is reported after the refresh, and an empty list reports 0.
        onItemCountChanged?.invoke(items.size)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemAttendanceBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val b = holder.binding
        b.tvCategory.setText(item.category.labelRes)
        // An absence lasts the whole day, so only the other categories show their time.
        var date = dateFormat.format(item.datetime)
        // A non-absent entry becomes the medium date, then ", ", then the short time. An absent
        // entry keeps the date alone.
        if (item.category != Attendance.AttendanceCategory.ABSENT) date += ", " + timeFormat.format(item.datetime)
        // The excused label is appended after " · ", whichever date form was built.
        if (item.excused) date += " · " + context.getString(R.string.label_excused)
        b.tvDate.text = date
        b.tvRemarks.text = item.remarks
        // Null and empty remarks both hide the view, so an empty line takes no space in the row.
        b.tvRemarks.visibility = if (item.remarks.isNullOrEmpty()) View.GONE else View.VISIBLE
        b.root.setOnClickListener { onItemClick?.invoke(item) }
        b.root.setOnLongClickListener {
            onItemDelete?.invoke(item)
            // Returning true consumes the long press, so the click callback does not also fire.
            true
        }
    }
}
