package zalbevik.android.gradehelper.presentation.commit

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.core.os.bundleOf
import app.nortaria.SubjectPickerBottomSheetFragment
import premium.PremiumDialog as PremiumPromptDialog
import android.widget.EditText
import android.widget.TextView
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
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDate
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class HomeworkEditorTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    private fun open(vararg extras: Pair<String, Any>): CommitActivity {
        val intent = Intent(app, CommitActivity::class.java)
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        return Robolectric.buildActivity(CommitActivity::class.java, intent).setup().get()
    }

    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    @Test
    fun homeworkEnteredInItsEditorIsSavedAndComesBackForEdit() {
        val planner = Planner("hw", "School", LocalDateTime.now())
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            app.plannerRepository.setSelectedPlannerId("hw")
            app.subjectRepository.saveSubject(Subject("hist", planner, null, null, null, "History", 0, null, null, null))
        }
        val activity = open("entity_type" to 4)
        activity.findViewById<EditText>(R.id.etTitle).setText("Read chapter 3")
        // The subject picker opens and reports the tapped subject on the activity's fragment manager.
        activity.findViewById<View>(R.id.btSubject).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag(SubjectPickerBottomSheetFragment.TAG) != null)
        activity.supportFragmentManager.setFragmentResult("action_subject_selected", bundleOf("subject_id" to "hist"))
        idle()
        // Reminders are premium: the unpaid plan gets the premium prompt instead of the picker.
        activity.findViewById<View>(R.id.btReminder).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is PremiumPromptDialog })
        activity.findViewById<Button>(R.id.btnCommit).performClick()
        idle()
        assertTrue(activity.isFinishing)

        val saved = app.eventRepository.getEventsForPlanner("hw").single() as Homework
        assertEquals("Read chapter 3", saved.title)
        assertEquals(LocalDate.now().plusDays(1), saved.dueDate)
        assertEquals("History", saved.subject?.name)

        val editor = open("entity_type" to 4, "entity_id" to saved.id)
        idle()
        assertEquals("Read chapter 3", editor.findViewById<EditText>(R.id.etTitle).text.toString())
        assertTrue(editor.findViewById<TextView>(R.id.tvDate).text.isNotEmpty())
        assertEquals("History", editor.findViewById<TextView>(R.id.tvSubject).text.toString())
    }
}
