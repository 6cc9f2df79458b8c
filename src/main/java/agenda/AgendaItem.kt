package agenda

/** One row of the agenda list; [type] picks its view holder. */
abstract class AgendaItem {
    abstract val type: AgendaItemType

    enum class AgendaItemType {
        ITEM, CARD, LESSON, DATE_HEADER, OVERDUE_HEADER, SPACER, SPACER_SMALL;

        fun viewTypeId(): Int = ordinal
    }
}

/** The overdue section's header: whether its rows are shown, and how many there are. */
class OverdueListHeader(val isExpanded: Boolean, val count: Int) : AgendaItem() {
    override val type = AgendaItemType.OVERDUE_HEADER
}

class SpacerItem : AgendaItem() {
    override val type = AgendaItemType.SPACER
}

class SpacerSmallItem : AgendaItem() {
    override val type = AgendaItemType.SPACER_SMALL
}
