/*
 * Robolectric UI tests that seed a planner, open MainActivity on the agenda, create an event
 * through the add flow and then check where the agenda shows it. The shared helper walks through
 * the add button, the chooser dialog and the editor activity by pulling each started intent out of
 * the shadow application, because Robolectric records started activities instead of launching
 * them. Views are read through the tree of visible TextViews and Compose sheets through their
 * semantics nodes, with idle and waitUntil pumping the main looper between steps. One test
 * switches between the list, date-filter and board layouts; the other edits the event through a
 * bottom sheet on a wider screen.
 */
package agenda

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.commit.dialogs.CommitBottomSheetDialogFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.widgets.agenda.AgendaWidgetAddActivity
import java.time.Duration
import java.time.LocalDateTime

/** An event entered in its editor, shown by the agenda in each layout chosen in the view-options sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AgendaLayoutsTest {
    /**
     * Gives the repositories used to seed planners and read events back.
     */
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    /**
     * Each call runs five rounds of 100 ms of looper time plus a short real sleep, so work posted
     * from other threads can reach the main thread.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }

    /**
     * Depth-first texts of visible TextViews, including Buttons and EditTexts, which are
     * TextViews. A hidden view drops its whole subtree.
     */
    private fun shown(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Set once the main screen is open, so a failed wait lists what that screen was showing;
     * before then the message shows null.
     */
    private var screen: View? = null

    /**
     * Checks before each idle, up to 40 times, which is about 20 s of looper time in all. It then
     * fails with the visible texts.
     */
    private fun waitUntil(what: String, check: () -> Boolean) {
        repeat(40) { if (check()) return; idle() }
        throw AssertionError("$what: ${screen?.let { shown(it) }}")
    }

    /** Taps the Compose node with [text] in a sheet. */
    private fun tap(sheet: Fragment, text: String) {
        fun compose(v: View): ComposeView? = v as? ComposeView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        // The ComposeView's first child is the Compose root, which exposes the semantics tree; the
        // double bang fails if the sheet holds no ComposeView.
        val root = compose(sheet.requireView())!!.getChildAt(0) as ViewRootForTest
        // Uses the merged tree and requires both the exact text and a click action. first throws
        // if no node matches, and the action is invoked directly rather than through a view click.
        root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .first { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == text } && SemanticsActions.OnClick in n.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** The agenda, then an event entered in its editor, opened by the add button's question (the planners are read once the main screen observes them). */
    private fun openAgendaAndEnterEvent(title: String): Pair<MainActivity, AgendaFragment> {
        // The planner must be saved and selected before MainActivity starts, so the agenda has one
        // to show.
        runBlocking {
            app.plannerRepository.savePlanner(Planner("agenda", "School", LocalDateTime.now()))
            app.plannerRepository.setSelectedPlannerId("agenda")
        }
        val intent = Intent(app, MainActivity::class.java).putExtra("k_override_identifier", "agenda")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        screen = main.window.decorView
        main.findViewById<View>(R.id.addButton).performClick()
        // The add button only records an intent, so its activity is built from it here; that
        // activity's dialog then offers the choices.
        Robolectric.buildActivity(AgendaWidgetAddActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // Position 2 is the entry whose started intent is the CommitActivity built next.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(2)
        val form = Robolectric.buildActivity(CommitActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        form.findViewById<EditText>(R.id.etTitle).setText(title)
        form.findViewById<Button>(R.id.btnCommit).performClick()
        // The editor finishing is taken as the sign that the save went through.
        waitUntil("event not saved") { form.isFinishing }
        waitUntil("agenda shows no event") { title in shown(main.window.decorView) }
        // The container must hold the AgendaFragment, or the cast throws.
        return main to main.supportFragmentManager.findFragmentById(R.id.container) as AgendaFragment
    }

    @Test
    fun eventFromItsEditorShowsInTheUpcomingListAndBoardLayouts() {
        val (main, agenda) = openAgendaAndEnterEvent("Science fair")
        val screen = main.window.decorView

        // The filter menu item opens the view-options sheet inside the agenda's child fragment
        // manager, where it is found by its class's simple name.
        shadowOf(main).clickMenuItem(R.id.action_filter)
        idle()
        val options = agenda.childFragmentManager.findFragmentByTag(SettingsBottomSheetFragment::class.simpleName)!!
        tap(options, "List")
        // Both the title and the list's default range label must be visible.
        waitUntil("list shows no event") { "Science fair" in shown(screen) && "Next 7 days" in shown(screen) }

        // The date filter of the list: tomorrow has nothing, so the event (today's) leaves the list.
        main.findViewById<View>(R.id.selectionCard).performClick()
        idle()
        tap(agenda.childFragmentManager.findFragmentByTag(FilteringBottomSheetFragment::class.simpleName)!!, "Tomorrow")
        waitUntil("filtered list still shows the event") { "Science fair" !in shown(screen) && "Tomorrow" in shown(screen) }

        // Reuses the options sheet found earlier, so it must still be attached.
        tap(options, "Board")
        waitUntil("board shows no event") { "Science fair" in shown(screen) }
        // Checked on top of the title, so a title left over from the list layout does not pass as
        // the board.
        assertTrue(main.findViewById<View>(R.id.boardPager).isShown)
    }

    @Test
    @Config(qualifiers = "w700dp-h1000dp")
    fun onAWideScreenTheEventOpensInTheCommitSheetAndItsSaveShowsInTheAgenda() {
        val (main, agenda) = openAgendaAndEnterEvent("Science fair")
        // Beside the navigation rail the agenda keeps clear of it and fills the rest of the window.
        assertTrue(agenda.requireView().width > main.resources.getDimensionPixelSize(R.dimen.navigation_drawer_expanded_width))
        // A tap on the event's row.
        fun row(v: View): View? = if (v is TextView && v.text.toString() == "Science fair") v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { row(g.getChildAt(it)) } }
        // Climbs from the title up through its parents to the first view with a click listener,
        // which is the row. With no title found, the sequence is empty and first throws.
        generateSequence(row(main.window.decorView)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
        val sheet = main.supportFragmentManager.findFragmentByTag(CommitBottomSheetDialogFragment::class.simpleName) as CommitBottomSheetDialogFragment
        val title = sheet.dialog!!.findViewById<EditText>(R.id.etTitle)
        // The sheet's form fills in after it opens, so the edit waits for the old title.
        waitUntil("the sheet's form shows no title") { title.text.toString() == "Science fair" }
        title.setText("Science fair (hall B)")
        sheet.dialog!!.findViewById<View>(R.id.commitButton).performClick()
        // Counts a dialog that is already gone as closed.
        waitUntil("sheet not closed") { sheet.dialog?.isShowing != true }
        waitUntil("agenda shows no edited event") { "Science fair (hall B)" in shown(main.window.decorView) }
        // Exactly one stored event with the new title, so the save updated the event instead of
        // adding a second one.
        assertEquals("Science fair (hall B)", runBlocking { app.eventRepository.getEventsForPlanner("agenda") }.single().title)
    }
}
