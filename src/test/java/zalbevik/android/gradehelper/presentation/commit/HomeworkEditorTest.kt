/*
 * Robolectric tests drive CommitActivity's homework editor, opened with entity_type 4, against the
 * application's own repositories. Each test seeds data through runBlocking, launches the editor
 * with open, fills or changes the form, and commits with btnCommit. It then reads the result back
 * from eventRepository. The first test also reopens the saved entity by entity_id to check that
 * the form is filled again. Every UI step is followed by idle, so posted work and fragment
 * transactions finish before the next step or assertion.
 */
package zalbevik.android.gradehelper.presentation.commit

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import app.nortaria.SubjectPickerBottomSheetFragment
import premium.PremiumDialog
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
import zalbevik.android.gradehelper.metadata.MetadataRepository
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Metadata
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class HomeworkEditorTest {
    /**
     * Cast to MyApplication to reach its repositories; both tests read and write through these
     * same instances.
     */
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    /**
     * setup() takes the activity through create, start and resume, so its views can be found and
     * clicked as soon as this returns.
     */
    private fun open(vararg extras: Pair<String, Any>): CommitActivity {
        val intent = Intent(app, CommitActivity::class.java)
        // Int values use the Int overload and are stored as ints; every other value is cast to
        // String, so passing any other type throws ClassCastException here.
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        return Robolectric.buildActivity(CommitActivity::class.java, intent).setup().get()
    }

    /**
     * Five rounds of draining the main looper with a 20 ms sleep between them, about 100 ms per
     * call. The sleeps let work running off the main thread post its results, and the next drain
     * runs them.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    @Test
    fun homeworkEnteredInItsEditorIsSavedAndComesBackForEdit() {
        // The planner is selected as well as saved because the new homework is later looked up
        // with getEventsForPlanner("hw").
        val planner = Planner("hw", "School", LocalDateTime.now())
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            app.plannerRepository.setSelectedPlannerId("hw")
            app.subjectRepository.saveSubject(Subject("hist", planner, null, null, null, "History", 0, null, null, null))
        }
        // No entity_id is passed, so the editor opens on a new homework.
        val activity = open("entity_type" to 4)
        activity.findViewById<EditText>(R.id.etTitle).setText("Read chapter 3")
        // The subject picker opens and reports the tapped subject on the activity's fragment manager.
        activity.findViewById<View>(R.id.btSubject).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag(SubjectPickerBottomSheetFragment.TAG) != null)
        // Instead of tapping a row, the test posts the result the picker would send: key
        // action_subject_selected with subject_id "hist", the id saved above.
        activity.supportFragmentManager.setFragmentResult("action_subject_selected", bundleOf("subject_id" to "hist"))
        idle()
        // Reminders are premium: the unpaid plan gets the premium prompt instead of the picker.
        activity.findViewById<View>(R.id.btReminder).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is PremiumDialog })
        // No date was set in the form, so the due date asserted below is whatever default the
        // editor filled in.
        activity.findViewById<Button>(R.id.btnCommit).performClick()
        idle()
        assertTrue(activity.isFinishing)

        // single() fails on zero or several events, so it also checks that the commit wrote
        // exactly one homework.
        val saved = app.eventRepository.getEventsForPlanner("hw").single() as Homework
        assertEquals("Read chapter 3", saved.title)
        assertEquals(LocalDate.now().plusDays(1), saved.dueDate)
        assertEquals("History", saved.subject?.name)

        // Passing entity_id opens the same homework for editing; tvDate is only checked for being
        // non-empty, because its text format is not pinned here.
        val editor = open("entity_type" to 4, "entity_id" to saved.id)
        idle()
        assertEquals("Read chapter 3", editor.findViewById<EditText>(R.id.etTitle).text.toString())
        assertTrue(editor.findViewById<TextView>(R.id.tvDate).text.isNotEmpty())
        assertEquals("History", editor.findViewById<TextView>(R.id.tvSubject).text.toString())
    }

    @Test
    fun linkAndImageOfAHomeworkAreKeptAcrossAnEditAndItsStripOpensTheImage() {
        val planner = Planner("files", "School", LocalDateTime.now())
        // createImageFile may return null, and !! then fails the test; the 8 bytes give the file
        // some content on disk.
        val image = MetadataRepository.createImageFile(app)!!.apply { writeBytes(ByteArray(8)) }
        // Order matters: the list is compared with equals after the edit, so both entries must
        // come back in this order.
        val attachments = listOf(Metadata(Metadata.MetadataType.URL, "https://example.com/essay"), Metadata(Metadata.MetadataType.IMAGE, image.path))
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            app.plannerRepository.setSelectedPlannerId("files")
            app.eventRepository.createEvent(Homework("essay", planner, null, "Essay", LocalDate.now(), null, false, null, null, null, null, null).also { it.metadata = attachments })
        }
        idle()
        val editor = open("entity_type" to 4, "entity_id" to "essay")
        // idleFor advances the looper clock by a full second, so posted work that is delayed also
        // runs before the strip is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The strip shows the image alone; a tap opens it through the app's file provider.
        val strip = editor.findViewById<RecyclerView>(R.id.rvImages)
        // There are two attachments but only one child, because the URL entry does not appear in
        // the image strip.
        assertEquals(1, strip.childCount)
        strip.getChildAt(0).performClick()
        // Robolectric records started intents instead of launching them; nextStartedActivity
        // returns the one the tap produced.
        val view = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "content", "zalbevik.android.gradehelper.provider"), listOf(view.action, view.data!!.scheme, view.data!!.authority))

        editor.findViewById<EditText>(R.id.etTitle).setText("Essay (final)")
        editor.findViewById<Button>(R.id.btnCommit).performClick()
        idle()
        val saved = app.eventRepository.getEvent("files", "essay")!!
        assertEquals("Essay (final)", saved.title)
        // After a title-only edit, the metadata must equal the original list, with both the URL
        // and the image in the same order.
        assertEquals(attachments, saved.metadata)
    }
}
