/*
 * Shows the given steps plus one trailing add row, and tells the two apart by position. The
 * adapter never changes its own list. Each callback passes a step's eventId outward, and the new
 * state arrives through another setItems call. Holders are recycled between both row kinds, so
 * each bind resets the strike-through, icon, remove button and click listeners.
 */
package adapter

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.viewmodel.EventStepWithId
import databinding.ListItemStepBinding
import zalbevik.android.gradehelper.R
import java.time.LocalDateTime

/**
 * An event's subtasks, each with a check that ticks it off (sets its time) or reopens it, and a
 * remove button; the last row adds a subtask, after [onAddStepCheck] allows it (premium).
 */
class StepsAdapter(private val activity: FragmentActivity) : RecyclerView.Adapter<StepsAdapter.ViewHolder>() {

    class ViewHolder(val binding: ListItemStepBinding) : RecyclerView.ViewHolder(binding.root)

    private var steps: List<EventStepWithId> = emptyList()
    private var addStepClicked: (() -> Unit)? = null
    private var stepClicked: ((String) -> Unit)? = null
    private var stepRemoveClicked: ((String) -> Unit)? = null
    private var stepTimeChanged: ((String, LocalDateTime?) -> Unit)? = null
    private var addStepCheck: (() -> Boolean)? = null

    fun onAddStepClicked(listener: () -> Unit) { addStepClicked = listener }
    fun onStepClicked(listener: (String) -> Unit) { stepClicked = listener }
    fun onStepRemoveClicked(listener: (String) -> Unit) { stepRemoveClicked = listener }
    fun onStepTimeChanged(listener: (String, LocalDateTime?) -> Unit) { stepTimeChanged = listener }
    fun onAddStepCheck(listener: () -> Boolean) { addStepCheck = listener }

    fun setItems(items: List<EventStepWithId>) {
        steps = items
        notifyDataSetChanged()
    }

    /**
     * The extra row is the add row, so an empty step list still shows one row.
     */
    override fun getItemCount() = steps.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ListItemStepBinding.inflate(LayoutInflater.from(activity), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val binding = holder.binding
        // getOrNull returns null only at index steps.size, the last row, which is the add row.
        val step = steps.getOrNull(position)
        if (step == null) {
            binding.title.setText(R.string.steps_add)
            // Clears only the strike-through bit. A recycled holder may have shown a done step,
            // and the other paint flags stay as they were.
            binding.title.paintFlags = binding.title.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            binding.check.setImageResource(R.drawable.ic_plus_circle)
            binding.remove.visibility = android.view.View.GONE
            // No check set means null, and null != false is true, so the add goes ahead. A check
            // returning true also lets it through. Only an explicit false blocks the add.
            val add = { if (addStepCheck?.invoke() != false) addStepClicked?.invoke() }
            binding.root.setOnClickListener { add() }
            binding.check.setOnClickListener { add() }
            return
        }
        // A step counts as done exactly when its time is set.
        val done = step.step.time != null
        binding.title.text = step.step.title
        // Using or adds the strike-through bit and keeps the other flags; and-inv removes only
        // that bit.
        binding.title.paintFlags = if (done) binding.title.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        else binding.title.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        binding.check.setImageResource(if (done) R.drawable.ic_circle_check_fill else R.drawable.ic_circle_nocheck)
        binding.remove.visibility = android.view.View.VISIBLE
        binding.root.setOnClickListener { stepClicked?.invoke(step.eventId) }
        // done is captured at bind time. Tapping a done step sends null, which reopens it; tapping
        // an open one sends the current time. The row keeps that value until setItems rebinds it.
        binding.check.setOnClickListener { stepTimeChanged?.invoke(step.eventId, if (done) null else LocalDateTime.now()) }
        binding.remove.setOnClickListener { stepRemoveClicked?.invoke(step.eventId) }
    }
}
