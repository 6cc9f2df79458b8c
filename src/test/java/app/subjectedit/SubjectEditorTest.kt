/*
 * Exercises the subject form in CommitActivity. It seeds a planner, a term and a teacher, types a
 * name, picks the teacher and the term from their bottom sheets, saves, and checks the stored
 * subject's links. It then adds two grades and opens MainActivity on the subjects category to find
 * the name and an average. Finally it deletes the subject through its row menu and a confirmation
 * dialog. pick opens a sheet and walks its semantics tree with nodes to find the clickable row by
 * its text. idle lets posted work settle between steps.
 */
package app.subjectedit

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.DialogFragment
import app.planner.storage.Grade
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

/** The subject form (entity type 2) with its teacher and term sheets; the saved subject shows in Subjects with its average. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SubjectEditorTest {
    /**
     * The application is cast to MyApplication to reach its repositories, which the test fills
     * directly and reads back after the UI has acted.
     */
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    /**
     * Advances the main looper in 50 ms steps ten times, sleeping the test thread between steps,
     * so work that finishes on other threads can post back before the next action.
     */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(30) }

    /**
     * For a Compose root, nodes are gathered level by level: each level is the children of the
     * previous one, and the sequence stops at the first empty level. Other ViewGroups are searched
     * child by child, and plain views yield nothing.
     */
    private fun View.nodes(): List<SemanticsNode> = when (this) {
        is RootForTest -> generateSequence(listOf(semanticsOwner.rootSemanticsNode)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten().toList()
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).nodes() }
        else -> emptyList()
    }

    /** Opens the form's sheet behind [button], ticks the row showing [text] and confirms. */
    private fun pick(form: SubjectEditFragment, button: Int, tag: String, text: String) {
        form.requireView().findViewById<View>(button).performClick()
        idle()
        // The sheet is found as a child fragment of the form under the given tag, so the lookup
        // only succeeds after the button click has shown it.
        val sheet = (form.childFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
        // The row is the first node that carries both the text and a click action, so a bare label
        // with the same text is skipped. Its click action is invoked directly, as a tap would.
        sheet.nodes().first { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } && n.config.getOrNull(SemanticsActions.OnClick) != null
        }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        sheet.findViewById<View>(R.id.fabConfirm).performClick()
        idle()
    }

    /**
     * Gathers the text of every TextView under the view, depth first. Buttons are included because
     * they are TextViews.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun subjectSavedWithTeacherAndTermShowsWithItsAverage() {
        val planner = Planner("subj", "School", LocalDateTime.now())
        val term = Term(1L, planner, "Autumn", LocalDate.now().minusDays(30), LocalDate.now().plusDays(60))
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            app.plannerRepository.setSelectedPlannerId("subj")
            app.termRepository.saveTermsForPlanner("subj", listOf(term))
            app.teacherRepository.insertTeacher(Teacher("t1", planner, "Ms Novak", false, null))
        }
        // The cast two lines down fails unless this extra made CommitActivity place a
        // SubjectEditFragment in R.id.container.
        val activity = Robolectric.buildActivity(CommitActivity::class.java,
            Intent(app, CommitActivity::class.java).putExtra(CommitActivity.ENTITY_TYPE, 2)).setup().get()
        val form = activity.supportFragmentManager.findFragmentById(R.id.container) as SubjectEditFragment
        idle()
        activity.findViewById<EditText>(R.id.etName).setText("Physics")
        pick(form, R.id.btnTeacher, TeacherChooserBottomSheetFragment.TAG, "Ms Novak")
        pick(form, R.id.btnTerms, TermChooserBottomSheetFragment.TAG, "Autumn")
        // The summaries under the two buttons show the picks, which proves both sheets wrote back
        // to the form before the save.
        assertEquals("Ms Novak", activity.findViewById<TextView>(R.id.tvTeachers).text.toString())
        assertEquals("Autumn", activity.findViewById<TextView>(R.id.tvTerms).text.toString())
        activity.findViewById<Button>(R.id.btnCommit).performClick()
        idle()
        assertTrue(activity.isFinishing)

        // single() fails if the save stored no subject, or more than one, for the planner.
        val subject = app.subjectRepository.getSubjectsForPlanner("subj").single()
        assertEquals(listOf("Ms Novak"), subject.teachers?.map { it.name })
        assertEquals(listOf("Autumn"), subject.terms?.map { it.name })

        runBlocking {
            // Two grades built alike except for 3.0 and 5.0. Their mean is 4, which is why a shown
            // text starting with 4 is expected below.
            app.gradeRepository.insertGradeRemoteOrLocal(Grade("p1", planner, subject, term, 3.0, 100.0, null, null, LocalDate.now(), null))
            app.gradeRepository.insertGradeRemoteOrLocal(Grade("p2", planner, subject, term, 5.0, 100.0, null, null, LocalDate.now(), null))
        }
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("k_override_identifier", "subjects")).setup().get()
        idle()
        val shown = texts(main.window.decorView)
        // The assertion message carries all gathered texts, so a failure shows what the screen
        // held.
        assertTrue(shown.toString(), "Physics" in shown && shown.any { it.startsWith("4") })

        // The row's menu deletes the subject once confirmed, and the confirmation closes.
        main.findViewById<View>(R.id.menuAnchor).performClick()
        idle()
        // The row menu is a popup whose content is a ListView of MenuItems. The delete entry is
        // therefore found by its item id rather than by its position.
        val menu = shadowOf(app).latestPopupWindow.contentView as android.widget.ListView
        val delete = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as android.view.MenuItem).itemId == R.id.action_delete }
        // performItemClick needs a row view, so the adapter builds one for the delete position.
        menu.performItemClick(menu.adapter.getView(delete, null, menu), delete, menu.adapter.getItemId(delete))
        idle()
        val confirm = ShadowDialog.getLatestDialog() as MaterialDialog
        confirm.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        // The positive button must both close the dialog and leave the repository with no subject
        // for the planner.
        assertFalse(confirm.isShowing)
        assertTrue(app.subjectRepository.getSubjectsForPlanner("subj").isEmpty())
    }
}
