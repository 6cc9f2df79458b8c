package zalbevik.android.gradehelper.presentation.commit

import android.content.Intent
import android.os.Looper
import android.widget.Button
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
        runBlocking { app.plannerRepository.savePlanner(Planner("p1", "School", LocalDateTime.now())) }
        val activity = open("entity_type" to 4)
        activity.findViewById<EditText>(R.id.etTitle).setText("Read chapter 3")
        activity.findViewById<Button>(R.id.btnCommit).performClick()
        idle()
        assertTrue(activity.isFinishing)

        val saved = app.eventRepository.getEventsForPlanner("p1").single() as Homework
        assertEquals("Read chapter 3", saved.title)
        assertEquals(LocalDate.now().plusDays(1), saved.dueDate)

        val editor = open("entity_type" to 4, "entity_id" to saved.id)
        idle()
        assertEquals("Read chapter 3", editor.findViewById<EditText>(R.id.etTitle).text.toString())
        assertTrue(editor.findViewById<TextView>(R.id.tvDate).text.isNotEmpty())
    }
}
