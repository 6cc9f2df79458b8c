/*
 * Tells RecyclerView's DiffUtil whether two agenda rows are the same entry and whether that
 * entry's drawn content changed. Both methods first reject rows whose type differs, then branch on
 * the concrete subclass. Identity uses the date, the event id or the lesson's own check, while
 * content compares the fields each row shows.
 */
package agenda

import androidx.recyclerview.widget.DiffUtil

class AgendaItemDiffCallback : DiffUtil.ItemCallback<AgendaItem>() {
    override fun areContentsTheSame(oldItem: AgendaItem, newItem: AgendaItem): Boolean {
        if (oldItem.type != newItem.type) return false

        return when {
            oldItem is OverdueListHeader && newItem is OverdueListHeader -> {
                var result = oldItem.isExpanded == newItem.isExpanded
                result = result && oldItem.count == newItem.count
                result
            }
            oldItem is DateHeaderItem && newItem is DateHeaderItem -> {
                var result = oldItem.date == newItem.date
                // Only whether position is above zero matters here. Positions 0 and 4 differ, but
                // positions 2 and 5 count as equal, so moving a header between later slots does
                // not redraw it.
                result = result && ((oldItem.position > 0) == (newItem.position > 0))
                result
            }
            oldItem is EventItem && newItem is EventItem -> {
                var result = oldItem.event == newItem.event
                result = result && oldItem.isVisible == newItem.isVisible
                result = result && oldItem.isEnabled == newItem.isEnabled
                result
            }
            oldItem is LessonItem && newItem is LessonItem -> {
                oldItem.hasSameContent(newItem)
            }
            else -> true
        }
    }

    override fun areItemsTheSame(oldItem: AgendaItem, newItem: AgendaItem): Boolean {
        if (oldItem.type != newItem.type) return false

        when {
            // Any two overdue headers count as the same item, so a change between them is drawn as
            // an in-place update judged by expansion and count.
            oldItem is OverdueListHeader && newItem is OverdueListHeader -> {
                return true
            }
            oldItem is DateHeaderItem && newItem is DateHeaderItem -> {
                return oldItem.date == newItem.date
            }
            oldItem is EventItem && newItem is EventItem -> {
                // Matching on the id alone lets an edited event keep its row, and
                // areContentsTheSame then compares the whole event to decide whether to redraw it.
                return oldItem.event.id == newItem.event.id
            }
            oldItem is LessonItem && newItem is LessonItem -> {
                return oldItem.isSameItemAs(newItem)
            }
            else -> return false
        }
    }
}
