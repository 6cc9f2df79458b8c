/*
 * Tests for the lesson editor, CommitActivity opened with entity_type 3, for a new lesson from 600
 * to 660 minutes after midnight. The first test picks a subject in a Compose picker and sets
 * Repeat to Never. The second adds an extra occurrence whose week or rotation day is picked from a
 * MaterialDialog list. Each test must save and select a planner and a timetable, and observe the
 * planner LiveData, before the editor opens. The helpers at the bottom walk view trees and Compose
 * semantics trees to click items by their text.
 */
package zalbevik.android.gradehelper.presentation.commit

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.commit.dialogs.LessonOccurrenceBottomSheetFragment
import app.collaborative.NortaRiaBottomSheetDialogFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDate
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class LessonEditorTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    /**
     * Five looper drains with 20 ms sleeps, the same pacing as the other editor tests.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /** The lesson editor for a new lesson from 10:00 to 11:00, as a tap on a free slot opens it. */
    private fun openLessonEditor(): CommitActivity = Robolectric.buildActivity(
        CommitActivity::class.java, Intent(app, CommitActivity::class.java).putExtra("entity_type", 3)
            .putExtra("start_time_in_minutes", 600L).putExtra("end_time_in_minutes", 660L)
    ).setup().get().also { idle() }

    @Test
    fun subjectPickedInThePickerAndRepeatSetToNeverOnTheRepeatPageAreSavedWithTheLesson() {
        val planner = Planner("p1", "School", LocalDateTime.now())
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            app.plannerRepository.setSelectedPlannerId("p1")
            app.subjectRepository.saveSubject(Subject("maths", planner, null, null, null, "Maths", 0, null, null, null))
            // A weekly timetable; the second test passes 2 and 6 where this one passes 1 and 1,
            // which its own comment reads as a two-week cycle and a six-day rotation.
            app.timetableRepository.saveTimetable(Timetable(
                "t1", planner, "School", 0, Timetable.DurationUnit.HOUR, 8, LocalDateTime.now(), Timetable.Type.WEEKLY,
                null, null, 1, LocalDate.now(), 0, emptyMap(), 1, LocalDate.now(), listOf(1, 2, 3, 4, 5)
            ))
        }
        // The saved lesson is later found with getLessonsForTimetable("t1"), so this selection
        // must be in place before the editor opens.
        app.timetableRepository.setSelectedTimetableId("t1")
        // The planner list is observed while the app runs (drawer, home); here the test does it.
        app.plannerRepository.getPlannersLiveData().observeForever { }
        idle()
        val editor = openLessonEditor()
        // The form fragment in R.id.container owns the picker and the occurrence sheet, so they
        // are looked up in its childFragmentManager, not the activity's.
        val form = editor.supportFragmentManager.findFragmentById(R.id.container)!!

        // The subject row opens the picker; the tapped subject comes back to the form.
        editor.findViewById<View>(R.id.btSubject).performClick()
        idle()
        // single() fails the test if the picker did not open, or opened twice.
        val picker = form.childFragmentManager.fragments.filterIsInstance<NortaRiaBottomSheetDialogFragment>().single()
        // The picker's dialog has its own window, so its Compose roots are searched from that
        // window's decor view, not from the activity's views.
        picker.requireDialog().window!!.decorView.click("Maths")
        idle()
        assertEquals("Maths", editor.findViewById<TextView>(R.id.tvSubject).text.toString())

        // The Repeat row opens the occurrence sheet on its repeat page; Never, OK, then the check.
        editor.findViewById<View>(R.id.btnRepeat).performClick()
        idle()
        val sheet = form.childFragmentManager.fragments.filterIsInstance<LessonOccurrenceBottomSheetFragment>().single()
        // find returns the first TextView in depth-first order whose text is exactly "Never", then
        // "OK".
        sheet.requireView().find("Never")!!.performClick()
        sheet.requireView().find("OK")!!.performClick()
        idle()
        // The fab closes the sheet and hands the choice back to the form, which updates tvRepeat.
        sheet.requireView().findViewById<View>(R.id.fab).performClick()
        idle()
        assertEquals("Never", editor.findViewById<TextView>(R.id.tvRepeat).text.toString())

        editor.findViewById<Button>(R.id.btnCommit).performClick()
        idle()
        assertTrue(editor.isFinishing)
        val lesson = app.lessonRepository.getLessonsForTimetable("t1").single()
        assertEquals("Maths", lesson.subject?.name)
        // A Never lesson has exactly one occurrence for this lesson, and it is not recurring, so
        // the mapped list is [false].
        assertEquals(listOf(false), app.lessonRepository.getOccurrencesBySource(null).filter { it.lessonId == lesson.id }.map { it.isRecurring })
    }

    @Test
    fun weekAndRotationDayPickedForAnExtraOccurrenceAreSavedAsItsWeekAndItsDay() {
        val planner = Planner("p1", "School", LocalDateTime.now())
        // A local factory that builds both timetables alike except for id and type: WEEKLY for
        // "weeks" and SHIFT for "days".
        fun timetable(id: String, type: Timetable.Type) = Timetable(
            id, planner, "School", 0, Timetable.DurationUnit.HOUR, 8, LocalDateTime.now(), type,
            null, null, 2, LocalDate.now(), 0, emptyMap(), 6, LocalDate.now(), listOf(1, 2, 3, 4, 5)
        )
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            app.plannerRepository.setSelectedPlannerId("p1")
            app.timetableRepository.saveTimetable(timetable("weeks", Timetable.Type.WEEKLY))
            app.timetableRepository.saveTimetable(timetable("days", Timetable.Type.SHIFT))
        }
        app.plannerRepository.getPlannersLiveData().observeForever { }
        // A lesson in [timetableId] whose extra occurrence gets the [position]th entry of the sheet's [picker].
        fun addOccurrence(timetableId: String, picker: Int, position: Int): LessonOccurrence {
            app.timetableRepository.setSelectedTimetableId(timetableId)
            idle()
            val editor = openLessonEditor()
            // With the subject switch off, the editor takes a typed name from etName instead of a
            // picked subject.
            editor.findViewById<CompoundButton>(R.id.switchSubject).isChecked = false
            editor.findViewById<EditText>(R.id.etName).setText("Maths")
            editor.findViewById<View>(R.id.btAddMultiple).performClick()
            idle()
            val form = editor.supportFragmentManager.findFragmentById(R.id.container)!!
            val sheet = form.childFragmentManager.fragments.filterIsInstance<LessonOccurrenceBottomSheetFragment>().single()
            sheet.requireView().findViewById<View>(picker).performClick()
            // The picker button opens a MaterialDialog; getLatestDialog returns the most recently
            // shown dialog.
            val list = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
            // Robolectric does not run a layout pass on its own; without this measure and a 4000
            // px tall layout, findViewHolderForAdapterPosition returns null for rows not yet
            // bound.
            list.measure(0, 0); list.layout(0, 0, 1000, 4000)
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            sheet.requireView().findViewById<View>(R.id.fab).performClick()
            idle()
            editor.findViewById<Button>(R.id.btnCommit).performClick()
            idle()
            val lesson = app.lessonRepository.getLessonsForTimetable(timetableId).single()
            // single with a predicate fails unless exactly one occurrence of this lesson starts
            // somewhere other than 600.
            return app.lessonRepository.getOccurrencesBySource(null).filter { it.lessonId == lesson.id }.single { it.startTime != 600L }
        }
        // "Week 2" of a two-week timetable, "Day 5" of a six-day rotation: the indexes 1 and 4.
        assertEquals(1 to 0, addOccurrence("weeks", R.id.btnWeek, 1).let { it.weekIndex to it.shiftIndex })
        // The SHIFT timetable uses the btnDayOfWeek picker for its rotation days; position 4 lands
        // in shiftIndex while weekIndex stays 0.
        assertEquals(0 to 4, addOccurrence("days", R.id.btnDayOfWeek, 4).let { it.weekIndex to it.shiftIndex })
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the argument; returns null
     * when nothing matches.
     */
    private fun View.find(text: String): TextView? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    // The picker is a Compose view: its rows are clicked through their semantics.
    private fun View.composeRoots(): List<RootForTest> = when (this) {
        is RootForTest -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).composeRoots() }
        else -> emptyList()
    }

    /**
     * Pre-order flattening: each node comes before its descendants.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /**
     * Among all semantics nodes, this takes the last node that has an OnClick action and a
     * descendant whose Text equals the argument. In pre-order, "last" prefers the innermost such
     * node over an enclosing clickable container. last throws if nothing matches, and the click
     * then invokes that node's action directly.
     */
    private fun View.click(text: String) {
        composeRoots().flatMap { it.semanticsOwner.rootSemanticsNode.all() }.last { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                node.all().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        }.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
