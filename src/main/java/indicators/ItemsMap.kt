package indicators

import android.os.Bundle
import java.time.LocalDate

/** The indicator colours of each day, kept in a Bundle under the ISO date. */
class ItemsMap(private val bundle: Bundle) {

    fun put(date: LocalDate, color: Int) {
        val colors = bundle.getIntegerArrayList(date.toString()) ?: ArrayList<Int>()
        colors.add(color)
        bundle.putIntegerArrayList(date.toString(), colors)
    }

    operator fun get(date: LocalDate): List<Int> = bundle.getIntegerArrayList(date.toString()).orEmpty()
}
