package zalbevik.android.gradehelper.presentation.commit

import android.content.Intent
import android.os.Looper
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
}
