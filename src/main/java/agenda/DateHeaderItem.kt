package agenda

import `j$`.time.LocalDate

class DateHeaderItem(val date: LocalDate, val position: Int) : AgendaItem() {
    override val itemType: AgendaItemType
        get() = AgendaItemType.DATE_HEADER
}
