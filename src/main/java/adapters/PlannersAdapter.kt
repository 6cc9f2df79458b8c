/*
 * Shows planners together with a selection mark and a sync label. submitPlanners replaces the
 * list, sync flag and selected id in one step, then redraws every row. Rows report a click with
 * the planner's id, and a long press with the holder's position at press time.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import zalbevik.android.gradehelper.databinding.ItemPlannerBinding
import zalbevik.android.gradehelper.realm.Planner

/** The planner list of PlannersActivity: each row shows a planner's name and marks the selected one. */
class PlannersAdapter : RecyclerView.Adapter<PlannersAdapter.ViewHolder>() {

    private var planners: List<Planner> = emptyList()
    /**
     * One flag for the whole list: either every row shows the sync label or none does.
     */
    private var sync = false
    private var selectedPlannerId: String? = null

    private var onPlannerSelected: (String) -> Unit = {}
    private var onDialogDismissed: () -> Unit = {}
    private var onItemMoved: (Int) -> Unit = {}
    private var onItemSwiped: (Int) -> Unit = {}
    private var onItemLongPressed: (Int) -> Unit = {}

    fun setOnPlannerSelected(listener: (plannerId: String) -> Unit) { onPlannerSelected = listener }
    fun setOnDialogDismissed(listener: () -> Unit) { onDialogDismissed = listener }
    fun setOnItemMoved(listener: (Int) -> Unit) { onItemMoved = listener }
    fun setOnItemSwiped(listener: (Int) -> Unit) { onItemSwiped = listener }
    fun setOnItemLongPressed(listener: (Int) -> Unit) { onItemLongPressed = listener }

    fun submitPlanners(planners: List<Planner>, sync: Boolean, selectedPlannerId: String?) {
        this.planners = planners
        this.sync = sync
        this.selectedPlannerId = selectedPlannerId
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = planners.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemPlannerBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val planner = planners[position]
        holder.binding.tvName.text = planner.name
        // INVISIBLE keeps the mark's space, so names stay aligned whether or not a row is
        // selected.
        holder.binding.ivSelected.visibility = if (planner.id == selectedPlannerId) View.VISIBLE else View.INVISIBLE
        holder.binding.tvSync.visibility = if (sync) View.VISIBLE else View.GONE
        // The planner is captured at bind time, so a click reports the id of the planner bound
        // last.
        holder.binding.root.setOnClickListener { onPlannerSelected(planner.id) }
        holder.binding.root.setOnLongClickListener {
            // bindingAdapterPosition is read at the moment of the press, so moves since binding
            // count. RecyclerView gives NO_POSITION (-1) for a holder that has left the adapter.
            onItemLongPressed(holder.bindingAdapterPosition)
            true
        }
    }

    class ViewHolder(val binding: ItemPlannerBinding) : RecyclerView.ViewHolder(binding.root)
}
