package agenda

import java.time.LocalDate

class DateHeaderItem(val date: LocalDate, val position: Int) : AgendaItem() {
    override val itemType: AgendaItemType
        get() = AgendaItemType.DATE_HEADER
}
