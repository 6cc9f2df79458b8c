/*
 * Supplies the pages of an agenda ViewPager2, one AgendaPageFragment per position. submitEvents
 * stores the tablet flag, recomputes the page count from the event dates and the overdue list,
 * then resets the adapter. createFragment hands the position and flag to each new page through its
 * arguments. The count here must agree with how AgendaPageFragment maps positions to dates.
 */
package agenda

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import zalbevik.android.gradehelper.realm.Event
import java.time.LocalDate

class AgendaPagerAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
) :
    FragmentStateAdapter(fragmentManager, lifecycle) {
    private var inTabletUi: Boolean = false
    private var eventPageCount: Int = 0
    private var overdueCount: Int = 0

    companion object {}

    override fun createFragment(position: Int): Fragment {
        val fragment = AgendaPageFragment()
        val arguments = Bundle()

        arguments.putInt("position", position)
        arguments.putBoolean("isInTabletUi", inTabletUi)
        fragment.arguments = arguments

        return fragment
    }

    fun submitEvents(
        eventsByDate: Map<LocalDate, List<Event>>,
        overdue: List<Event>,
        inTabletUi: Boolean
    ) {
        // Read by createFragment, so pages that were already created keep the flag they were built
        // with.
        this.inTabletUi = inTabletUi

        // Today and tomorrow always get a page, past dates never do
        val datesWithContent = eventsByDate.keys.toMutableSet().also { s ->
            s.addAll((0..1).map { LocalDate.now().plusDays(it.toLong()) })
        }.filter { it >= LocalDate.now() }.sorted()

        // Capped at 14 date pages. Example: keys {yesterday, today+5} give today, tomorrow and
        // today+5, so 3 pages.
        eventPageCount = ListWindows.windowOf(datesWithContent, 0, 14).size
        overdueCount = overdue.size

        notifyDataSetChanged()
    }

    /**
     * One extra page in front for overdue events when any exist; with 2 overdue events and 3 dates
     * the pager has 4 pages.
     */
    override fun getItemCount(): Int = eventPageCount + if (overdueCount > 0) 1 else 0
}
