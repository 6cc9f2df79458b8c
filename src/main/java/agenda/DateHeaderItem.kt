/*
 * Defines an agenda row that always reports the DATE_HEADER type.
 */
package agenda

import agenda.AgendaItem.AgendaItemType
import java.time.LocalDate

/**
 * The diff callback compares position only as zero versus above zero.
 */
class DateHeaderItem(val date: LocalDate, val position: Int) : AgendaItem() {
    override val type: AgendaItemType
        get() = AgendaItemType.DATE_HEADER
}
