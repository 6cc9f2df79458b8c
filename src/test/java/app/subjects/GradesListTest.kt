/*
 * Checks the Grades category of MainActivity. Three subjects with one grade each are listed, and
 * the sort sheet opened from the card under the list reorders them by value. Tapping a row opens
 * its detail, whose Delete, once confirmed, removes that grade from the repository and from the
 * list. The rows extension reads the visible order from the RecyclerView. nodes walks the sort
 * sheet's Compose semantics to find the option to tap, and idle lets background work post back
 * between steps.
 */
package app.subjects

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.recyclerview.widget.RecyclerView
import app.planner.storage.Grade
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

/** The subjects of the grade rows, top to bottom. */
internal fun MainActivity.rows(): List<String> {
    // Only children currently attached to the RecyclerView are read. Children without a
    // subjectText view are dropped by mapNotNull, so the result is what is laid out, top to
    // bottom.
    val recycler = findViewById<RecyclerView>(R.id.recycler)
    return (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById<TextView>(R.id.subjectText)?.text?.toString() }
}

/** The Grades category: the sort sheet of its card reorders the list; a tapped grade opens its detail, whose Delete removes it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GradesListTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    /**
     * Ten rounds of advancing the looper by 50 ms, each followed by a short real sleep, give
     * repository work on other threads time to finish and post its results.
     */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(30) }

    /**
     * Flattens a Compose root's semantics tree breadth first, one level per step, until a level
     * has no children. ViewGroups are searched through their children.
     */
    private fun View.nodes(): List<SemanticsNode> = when (this) {
        is RootForTest -> semanticsOwner.rootSemanticsNode.let { root -> generateSequence(listOf(root)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten().toList() }
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).nodes() }
        else -> emptyList()
    }

    @Test
    fun sortSheetReordersTheGradesAndDetailDeletesOne() {
        val planner = Planner("grades", "School", LocalDateTime.now())
        val term = Term(1L, planner, "Winter", LocalDate.now().minusDays(30), LocalDate.now().plusDays(60))
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            app.plannerRepository.setSelectedPlannerId("grades")
            app.termRepository.saveTermsForPlanner("grades", listOf(term))
            // Values of 3.0, 5.0 and 2.0 give a highest-first order of Bio, Art, Math. Each
            // grade's id is g followed by the subject name, which the check after the delete
            // relies on.
            listOf("Art" to 3.0, "Bio" to 5.0, "Math" to 2.0).forEach { (name, value) ->
                val subject = Subject(name, planner, listOf(term), null, null, name, 0, null, null, null)
                app.subjectRepository.saveSubject(subject)
                app.gradeRepository.insertGradeRemoteOrLocal(Grade("g$name", planner, subject, term, value, 100.0, null, null, LocalDate.now(), null))
            }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("k_override_identifier", "grades")).setup().get()
        idle()
        // The starting order is asserted first, so the change seen after sorting can only come
        // from the sheet.
        assertEquals(listOf("Art", "Bio", "Math"), activity.rows())

        // The card under the list opens the sort sheet; "Higher" orders by value, highest first.
        activity.findViewById<View>(R.id.selectionCard).performClick()
        idle()
        val list = activity.supportFragmentManager.findFragmentById(R.id.container) as SubjectListFragment
        // The sheet is added to the list fragment's child manager under its class's simple name,
        // which is how it is found here.
        val sheet = list.childFragmentManager.findFragmentByTag(SortBottomSheetFragment::class.simpleName) as SortBottomSheetFragment
        val higher = app.getString(R.string.marks_fragment_dialog_sort_higher)
        // The option is the first node that holds the Higher label and a click action. Its action
        // is called directly.
        sheet.requireView().nodes().first { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == higher } && n.config.getOrNull(SemanticsActions.OnClick) != null
        }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        assertEquals(listOf("Bio", "Art", "Math"), activity.rows())

        // A tapped grade opens its detail; Delete, confirmed, removes it from the store and the list.
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        // Child 0 is the top row, which is Bio after the sort; the detail's subject text confirms
        // this.
        recycler.getChildAt(0).performClick()
        idle()
        val detail = list.childFragmentManager.findFragmentByTag(GradeDetailFragment::class.simpleName) as GradeDetailFragment
        assertEquals("Bio", detail.requireView().findViewById<TextView>(R.id.txtSubject).text.toString())
        detail.requireView().findViewById<View>(R.id.btnDelete).performClick()
        val confirm = ShadowDialog.getLatestDialog() as MaterialDialog
        confirm.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        assertFalse(confirm.isShowing)
        // Grades are filtered to this planner and sorted by id, so rows of other planners and the
        // store's order cannot affect the comparison. Only gBio is gone.
        assertEquals(listOf("gArt", "gMath"), app.gradeRepository.getGradesFrom(null).filter { it.planner?.id == "grades" }.map { it.id }.sorted())
        assertEquals(listOf("Art", "Math"), activity.rows())
    }
}
