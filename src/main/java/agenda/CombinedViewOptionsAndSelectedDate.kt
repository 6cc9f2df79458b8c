/*
 * Pairs nullable view options with a nullable selected date as one value.
 */
package agenda

import java.time.LocalDate
import app.viewmodel.AgendaViewModel

data class CombinedViewOptionsAndSelectedDate(
    val viewOptions: AgendaViewModel.ViewOptions?,
    val selectedDate: LocalDate?,
)
