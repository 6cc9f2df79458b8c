/*
 * Tests for creating and editing a timetable. The first test shows TimetableSetupBottomSheet over
 * MainActivity, chooses the biweekly option and checks that exactly one two-week timetable now
 * exists and is selected. It then renames that timetable in CommitActivity opened with entity_type
 * 8. The second test opens the same editor on a seeded timetable, taps a colour in the
 * MaterialDialog list, and checks the saved colour against the app's color_values array.
 */
package zalbevik.android.gradehelper.presentation.commit

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import app.collaborative.TimetableSetupBottomSheet
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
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

    /**
     * Five looper drains with 20 ms sleeps between them.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    @Test
    fun timetableCreatedInTheSetupSheetIsSelectedAndRenamedInItsEditor() {
        // Only the planner is saved; the timetable itself comes from the setup sheet.
        runBlocking { app.plannerRepository.savePlanner(Planner("p1", "School", LocalDateTime.now())) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The planner list is observed while the app runs (drawer, home); here the test does it.
        app.plannerRepository.getPlannersLiveData().observeForever { }
        val sheet = TimetableSetupBottomSheet()
        sheet.show(main.supportFragmentManager, "setup")
        idle()
        // The biweekly choice is what makes weeksCount 2 in the assertion below.
        sheet.requireDialog().findViewById<RadioButton>(R.id.radioBiweekly).performClick()
        sheet.requireDialog().findViewById<Button>(R.id.nextButton).performClick()
        idle()

        // single() also checks that the sheet created one timetable, not several.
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
        // The rename must update the existing timetable, so the planner still holds a single one,
        // now with the new name.
        assertEquals("Autumn term", app.timetableRepository.getTimetablesByPlanner("p1").single().name)
    }

    @Test
    fun aTapOnAColourPicksItAndTheTimetableIsSavedWithIt() {
        val planner = Planner("p1", "School", LocalDateTime.now())
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            app.plannerRepository.setSelectedPlannerId("p1")
            app.timetableRepository.saveTimetable(Timetable(
                "t1", planner, "School", 0, Timetable.DurationUnit.HOUR, 8, LocalDateTime.now(), Timetable.Type.WEEKLY,
                null, null, 1, LocalDate.now(), 0, emptyMap(), 1, LocalDate.now(), listOf(1, 2, 3, 4, 5)
            ))
        }
        app.plannerRepository.getPlannersLiveData().observeForever { }
        idle()
        val intent = Intent(app, CommitActivity::class.java).putExtra("entity_type", 8).putExtra("entity_id", "t1")
        val editor = Robolectric.buildActivity(CommitActivity::class.java, intent).setup().get()
        idle()
        // The colour button opens a MaterialDialog whose list is a RecyclerView.
        editor.findViewById<android.view.View>(R.id.btnColor).performClick()
        idle()
        val picker = ShadowDialog.getLatestDialog() as MaterialDialog
        val colors = picker.getRecyclerView()
        // A manual measure and layout make the RecyclerView bind its rows; otherwise position 4
        // has no view holder.
        colors.measure(0, 0); colors.layout(0, 0, 1000, 4000)
        // Position 4 is compared with index 4 of color_values below, so the list order is expected
        // to follow that array.
        colors.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        idle()
        // A tap on a colour is enough to close the picker; no confirm button is pressed.
        assertFalse(picker.isShowing)
        editor.findViewById<Button>(R.id.btnCommit).performClick()
        idle()
        assertTrue(editor.isFinishing)
        assertEquals(app.resources.getIntArray(R.array.color_values)[4], app.timetableRepository.getTimetablesByPlanner("p1").single().color)
    }
}
