package agenda

import androidx.recyclerview.widget.DiffUtil

class AgendaItemDiffCallback : DiffUtil.ItemCallback<AgendaItem>() {
    override fun areContentsTheSame(oldItem: AgendaItem, newItem: AgendaItem): Boolean {
        if (oldItem.itemType != newItem.itemType) return false

        return when {
            oldItem is LessonItem2 && newItem is LessonItem2 -> {
                var result = oldItem.hasPendingEvents() == newItem.hasPendingEvents()
                result = result && oldItem.pendingEventCount() == newItem.pendingEventCount()
                result
            }
            oldItem is DateHeaderItem && newItem is DateHeaderItem -> {
                var result = oldItem.date == newItem.date
                // Only the sign of position matters: positions 3 and 5 match, 0 and 2 do not.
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
        if (oldItem.itemType != newItem.itemType) return false

        when {
            // Any two LessonItem2 count as the same item, so a change between them is drawn as an
            // in-place update judged only by pending events.
            oldItem is LessonItem2 && newItem is LessonItem2 -> {
                return true
            }
            oldItem is DateHeaderItem && newItem is DateHeaderItem -> {
                return oldItem.date == newItem.date
            }
            oldItem is EventItem && newItem is EventItem -> {
                // Identity is the event id, so an edited event updates in place rather than being
                // removed and reinserted.
                return oldItem.event.id == newItem.event.id
            }
            oldItem is LessonItem && newItem is LessonItem -> {
                return oldItem.isSameItemAs(newItem)
            }
            else -> return false
        }
    }
}
