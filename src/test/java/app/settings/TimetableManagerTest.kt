/*
 * Drives the timetable section of the settings page, a PreferenceActivity opened with Type 2 whose
 * content is Compose inside the window. Each timetable row's options dialog selects, edits or
 * deletes that timetable. The shared-add row opens the setup sheet, and the first-day-of-week
 * dialog sets what TimetableUtils reports. row finds a clickable node by its text across every
 * Compose root under the decor view, and options runs the last click action inside that row. The
 * seeded planner and timetables live in the application's repositories.
 */
package app.settings

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.collaborative.TimetableSetupBottomSheet
import app.livedata.WeekStart
import app.timetable.TimetableUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.settings.PreferenceActivity
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDate
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class TimetableManagerTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    /**
     * Eight rounds of draining the main looper with 30 ms sleeps let repository writes and the
     * page's recomposition settle before the next step.
     */
    private fun idle() = repeat(8) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }

    /**
     * Only the id, name and planner vary; every other field is the same weekly setup for both
     * timetables.
     */
    private fun timetable(id: String, name: String, planner: Planner) = Timetable(
        id, planner, name, 0, Timetable.DurationUnit.HOUR, 8, LocalDateTime.now(), Timetable.Type.WEEKLY,
        null, null, 1, LocalDate.now(), 0, emptyMap(), 1, LocalDate.now(), listOf(1, 2, 3, 4, 5)
    )

    @Test
    fun timetableOptionsOnTheSettingsPageSelectEditAndDelete() {
        val planner = Planner("p1", "School", LocalDateTime.now())
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            app.plannerRepository.setSelectedPlannerId("p1")
            app.timetableRepository.saveTimetable(timetable("t1", "Autumn", planner))
            app.timetableRepository.saveTimetable(timetable("t2", "Spring", planner))
        }
        // A LiveData updates only while it has an active observer, and observeForever counts as
        // active for the whole test.
        app.plannerRepository.getPlannersLiveData().observeForever { }
        // t1 starts selected, so choosing Spring has to change the selection to t2.
        app.timetableRepository.setSelectedTimetableId("t1")
        val settings = Robolectric.buildActivity(
            PreferenceActivity::class.java, Intent(app, PreferenceActivity::class.java).putExtra("Type", 2)
        ).setup().get()
        idle()
        val page = settings.window.decorView

        // Opens Spring's options dialog, where btnSelect makes t2 the selected timetable.
        page.options("Spring")
        (ShadowDialog.getLatestDialog() as MaterialDialog).findViewById<View>(R.id.btnSelect).performClick()
        idle()
        assertEquals("t2", app.timetableRepository.getSelectedTimetableId())

        page.options("Spring")
        (ShadowDialog.getLatestDialog() as MaterialDialog).findViewById<View>(R.id.btnRename).performClick()
        // Rename opens the editor as a new activity. Its recorded intent carries entity_type 8 and
        // the timetable's id, t2.
        val editor = shadowOf(settings).nextStartedActivity
        assertEquals(8 to "t2", editor.getIntExtra("entity_type", -1) to editor.getStringExtra("entity_id"))

        // Delete asks for confirmation in a second dialog, and its positive button removes Autumn,
        // leaving only Spring.
        page.options("Autumn")
        (ShadowDialog.getLatestDialog() as MaterialDialog).findViewById<View>(R.id.btnDelete).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        assertEquals(listOf("Spring"), app.timetableRepository.getTimetablesByPlanner("p1").map { it.name })

        // The shared add opens the setup sheet for a shared timetable, and the page stays
        page.row("Add shared timetable").config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        // The sheet is searched for among the child fragments of the activity's fragments. single
        // fails if it is missing or shown twice.
        val sheet = settings.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<TimetableSetupBottomSheet>().single()
        // Comparing pairs checks both at once: the sheet was set up for a shared timetable, and
        // the settings activity is not finishing.
        assertEquals(true to false, sheet.requireArguments().getBoolean("isCollaborativeTimetable") to settings.isFinishing)
    }

    @Test
    fun firstDayOfTheWeekChosenOnTheSettingsPageIsTheOneTheWeekStartsOn() {
        val settings = Robolectric.buildActivity(
            PreferenceActivity::class.java, Intent(app, PreferenceActivity::class.java).putExtra("Type", 2)
        ).setup().get()
        idle()
        // Positions 0 Automatic, 1 Monday, 2 Sunday
        for ((position, start) in listOf(2 to WeekStart.SUNDAY, 1 to WeekStart.MONDAY)) {
            // Each pass opens the dialog again from its row.
            settings.window.decorView.row("First day of the week").config[SemanticsActions.OnClick].action!!.invoke()
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            val list = dialog.getRecyclerView()
            // Measuring and laying out the list creates its view holders. Without layout,
            // findViewHolderForAdapterPosition returns null and !! fails.
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            dialog.getActionButton(WhichButton.POSITIVE).performClick()
            idle()
            // Sunday comes first, then Monday, so each pass changes the stored value. Position 2
            // gives SUNDAY, then position 1 gives MONDAY.
            assertEquals(start, TimetableUtils.getStartOfWeek(app))
        }
    }

    // The page is a Compose view: a timetable row's options button is the last clickable inside it.
    private fun View.composeRoots(): List<RootForTest> = when (this) {
        is RootForTest -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).composeRoots() }
        else -> emptyList()
    }

    /**
     * Lists the node and all its descendants in preorder, each parent before its children.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /**
     * A node counts as clickable when it has an OnClick action.
     */
    private val clickable = { n: SemanticsNode -> n.config.getOrNull(SemanticsActions.OnClick) != null }

    /**
     * Ancestors come before descendants in the preorder list. Taking the last match therefore
     * picks the innermost clickable node holding the text rather than an enclosing clickable
     * container.
     */
    private fun View.row(name: String) = composeRoots().flatMap { it.semanticsOwner.rootSemanticsNode.all() }.last { node ->
        clickable(node) && node.all().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == name } }
    }

    private fun View.options(name: String) {
        // drop(1) leaves out the row node itself. If the row holds no other clickable node, last
        // throws NoSuchElementException.
        row(name).all().drop(1).last(clickable).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}
