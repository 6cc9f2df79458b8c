/*
 * Tests general settings through the UI under Robolectric. A default tab chosen in a dialog
 * decides where a newly started main activity opens. A term added through the settings page's
 * terms dialog, with its name and both dates, is then offered by the grade form's term picker
 * beside a term saved earlier. The fragment is hosted in a plain AppCompatActivity. Compose
 * content is reached by walking semantics nodes, and idle advances the main looper's clock so
 * posted and delayed work runs between steps.
 */
package app.settings

import androidx.appcompat.app.AppCompatActivity
import app.navigation.AppCategory
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import zalbevik.android.gradehelper.MainActivity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.marks.AddMarkFragment
import app.marks.TermSelectionBottomSheetFragment
import com.afollestad.materialdialogs.customview.getCustomView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class GeneralPreferenceFragmentTest {

    @Test
    fun defaultTabChosenInTheDialogIsWhereTheAppStarts() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = GeneralPreferenceFragment()
        // commitNow attaches the fragment at once, so the dialog can be shown straight away.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        fragment.showDefaultTabDialog()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // Checking index 2 and confirming stores CALENDAR, as both assertions below expect.
        dialog.checkItem(2)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()

        assertEquals(AppCategory.CALENDAR, fragment.defaultTabState.value)
        // The main activity gets no extras, so it opens on the stored default tab.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(AppCategory.CALENDAR, main.currentCategory)
    }

    /**
     * Each round advances the looper clock 50 ms, which runs delayed messages as well as due ones.
     * The sleep gives work on other threads time to post.
     */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(30) }

    /**
     * For a Compose root, generateSequence walks the semantics tree level by level: each step
     * replaces the current nodes with all their children, and it stops when none are left. flatten
     * joins the levels. View groups recurse into their children, and other views yield nothing.
     */
    private fun View.nodes(): List<SemanticsNode> = when (this) {
        is RootForTest -> generateSequence(listOf(semanticsOwner.rootSemanticsNode)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten().toList()
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).nodes() }
        else -> emptyList()
    }

    /**
     * Gathers every Text value of every node. A node without text adds nothing.
     */
    private fun View.texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test
    fun termAddedInTheTermsDialogIsOfferedByTheGradeTermPicker() {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        val planner = Planner("terms", "School", LocalDateTime.now())
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            app.plannerRepository.setSelectedPlannerId("terms")
            // Autumn has no start or end date.
            app.termRepository.saveTermsForPlanner("terms", listOf(Term(1L, planner, "Autumn", null, null)))
        }
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = GeneralPreferenceFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        val terms = app.getString(R.string.settings_terms)
        // Picks the first node that both shows the localized terms label and has a click action,
        // then runs that action as a tap would.
        fragment.requireView().nodes().first { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == terms } && n.config.getOrNull(SemanticsActions.OnClick) != null
        }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        val termsDialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // The terms dialog's custom view is the list of term rows.
        val list = termsDialog.getCustomView() as RecyclerView
        // The last row adds a term; the new row opens the term's dialog: name, start and end date.
        list.getChildAt(list.childCount - 1).performClick()
        idle()
        // Index 1 is the row after Autumn, the term just added.
        list.getChildAt(1).performClick()
        val termDialog = ShadowDialog.getLatestDialog() as MaterialDialog
        termDialog.findViewById<EditText>(R.id.etTitle).setText("Spring")
        // Each date row opens a date picker under its tag in the fragment's child fragment
        // manager. Its confirm button accepts the picker's current selection.
        for ((row, tag) in listOf(R.id.vStart to "dpd_start", R.id.vEnd to "dpd_end")) {
            termDialog.findViewById<View>(row).performClick()
            idle()
            (fragment.childFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog()
                .findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
            idle()
        }
        // The inner term dialog is confirmed before the terms dialog that contains it.
        termDialog.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        termsDialog.getActionButton(WhichButton.POSITIVE).performClick()
        idle()

        // The grade form opens fresh, after the new term has been saved.
        val form = Robolectric.buildActivity(CommitActivity::class.java,
            Intent(app, CommitActivity::class.java).putExtra("entity_type", 0)).setup().get()
        idle()
        form.findViewById<View>(R.id.btnTerm).performClick()
        idle()
        val mark = form.supportFragmentManager.findFragmentById(R.id.container) as AddMarkFragment
        // The term picker sits in the grade form's child fragment manager under its TAG.
        val picker = mark.childFragmentManager.findFragmentByTag(TermSelectionBottomSheetFragment.TAG) as DialogFragment
        // The collected texts are the failure message, so a failing run shows what the picker
        // offered.
        assertTrue(picker.requireView().texts().toString(), picker.requireView().texts().containsAll(listOf("Autumn", "Spring")))
    }
}
