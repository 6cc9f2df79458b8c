package zalbevik.android.gradehelper.presentation.commit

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
import app.collaborative.NortaRiaBottomSheetDialogFragment
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import app.collaborative.TimetableSetupBottomSheet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDate
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class TimetableEditorTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    @Test
    fun timetableCreatedInTheSetupSheetIsSelectedAndRenamedInItsEditor() {
        runBlocking { app.plannerRepository.savePlanner(Planner("p1", "School", LocalDateTime.now())) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The planner list is observed while the app runs (drawer, home); here the test does it.
        app.plannerRepository.getPlannersLiveData().observeForever { }
        val sheet = TimetableSetupBottomSheet()
        sheet.show(main.supportFragmentManager, "setup")
        idle()
        sheet.requireDialog().findViewById<RadioButton>(R.id.radioBiweekly).performClick()
        sheet.requireDialog().findViewById<Button>(R.id.nextButton).performClick()
        idle()

        val created = app.timetableRepository.getTimetablesByPlanner("p1").single()
        assertEquals(created.id, app.timetableRepository.getSelectedTimetableId())
        assertEquals(2, created.weeksCount)

        val intent = Intent(app, CommitActivity::class.java)
            .putExtra("entity_type", 8).putExtra("entity_id", created.id)
        val editor = Robolectric.buildActivity(CommitActivity::class.java, intent).setup().get()
        idle()
        editor.findViewById<EditText>(R.id.etName).setText("Autumn term")
        editor.findViewById<Button>(R.id.btnCommit).performClick()
        idle()
        assertTrue(editor.isFinishing)
        assertEquals("Autumn term", app.timetableRepository.getTimetablesByPlanner("p1").single().name)
    }

    @Test
    fun theLessonFormTakesItsSubjectFromTheSubjectPicker() {
        runBlocking { app.plannerRepository.savePlanner(Planner("p2", "School", LocalDateTime.now())) }
        app.plannerRepository.getPlannersLiveData().observeForever { }
        idle()
        runBlocking {
            val planner = app.plannerRepository.getSelectedPlanner()
            app.timetableRepository.saveTimetable(Timetable("t2", planner, "School", 0, Timetable.DurationUnit.HOUR, 8,
                LocalDateTime.now(), Timetable.Type.WEEKLY, null, null, 1, LocalDate.now(), 0, emptyMap(), 1, LocalDate.now(), listOf(1, 2, 3, 4, 5)))
            app.subjectRepository.saveSubject(Subject("bio", planner, null, null, null, "Biology", 0, null, null, null))
        }
        app.timetableRepository.setSelectedTimetableId("t2")
        val editor = Robolectric.buildActivity(CommitActivity::class.java, Intent(app, CommitActivity::class.java).putExtra("entity_type", 3)).setup().get()
        idle()
        editor.findViewById<View>(R.id.btSubject).performClick()
        idle()
        val picker = editor.supportFragmentManager.findFragmentById(R.id.container)!!
            .childFragmentManager.fragments.filterIsInstance<NortaRiaBottomSheetDialogFragment>().single()
        val subject = picker.requireView().nodes().first { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Biology" } && node.config.getOrNull(SemanticsActions.OnClick) != null
        }
        subject.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        assertEquals("Biology", editor.findViewById<TextView>(R.id.tvSubject).text.toString())
    }

    private fun View.nodes(): List<SemanticsNode> = when (this) {
        is RootForTest -> semanticsOwner.rootSemanticsNode.let { root -> generateSequence(listOf(root)) { it.flatMap(SemanticsNode::children).ifEmpty { null } }.flatten().toList() }
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).nodes() }
        else -> emptyList()
    }
}
