/*
 * Drives the grade editor end to end under Robolectric. The first test seeds a planner, subject
 * and term through the application's repositories, then opens the editor from the Grades screen.
 * It fills in the value, subject and term, commits, and reads back the stored grade and the Grades
 * list. The second test changes the grading-system preference while the editor is paused and
 * checks that validation after resume uses the new system. Both tests share the application's
 * repositories, so the first scopes its lookup to its own planner id.
 */
package app.marks

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import app.subjects.rows
import app.viewmodel.GradeEditViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import settings.AppSettings
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.utilities.gradehelper.GradeColors
import java.time.LocalDate
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class AddMarkFragmentTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    /**
     * Five rounds of draining the main looper with short sleeps give work that is posted later
     * from other threads time to reach the main thread before the next step.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    @Test
    fun gradeAddedInItsEditorIsSavedWithItsSubjectAndTerm() {
        val planner = Planner("marks", "School", LocalDateTime.now())
        // runBlocking waits for the suspend saves, so the activities see the planner, the subject
        // and a term whose range covers today, from 30 days back to 60 ahead.
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            app.plannerRepository.setSelectedPlannerId("marks")
            app.subjectRepository.saveSubject(Subject("maths", planner, null, null, null, "Maths", 0, null, null, null))
            app.termRepository.saveTermsForPlanner("marks", listOf(Term(1L, planner, "Autumn", LocalDate.now().minusDays(30), LocalDate.now().plusDays(60))))
        }
        // The form opened by the Grades screen's add button.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("k_override_identifier", "grades")).setup().get()
        main.findViewById<View>(R.id.addButton).performClick()
        // The add button only starts an intent, which Robolectric records. Building CommitActivity
        // from that recorded intent opens the same form a tap would.
        val activity = Robolectric.buildActivity(CommitActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val form = activity.supportFragmentManager.findFragmentById(R.id.container) as AddMarkFragment
        idle()

        activity.findViewById<EditText>(R.id.etGrade).setText("8")
        // The subject picker reports the tapped subject on the activity's fragment manager.
        activity.findViewById<android.view.View>(R.id.btnSubject).performClick()
        idle()
        activity.supportFragmentManager.setFragmentResult("action_subject_selected", bundleOf("subject_id" to "maths"))
        // The term sheet writes the tapped term into the form's view model.
        activity.findViewById<android.view.View>(R.id.btnTerm).performClick()
        idle()
        // ViewModelProvider keyed on the form returns the form's own GradeEditViewModel, so the
        // term id set here is the one the form commits.
        ViewModelProvider(form)[GradeEditViewModel::class.java].setTermId(1L)
        idle()
        activity.findViewById<Button>(R.id.btnCommit).performClick()
        idle()
        // The activity finishes only after the commit is accepted.
        assertTrue(activity.isFinishing)

        // single fails if this planner has no grade or more than one.
        val grade = app.gradeRepository.getGradesFrom(null).single { it.planner?.id == "marks" }
        assertEquals(8.0, grade.value, 0.0)
        assertEquals("Maths", grade.subject?.name)
        assertEquals("Autumn", grade.term?.name)
        idle()
        // After another idle, the Grades screen lists the new grade's subject as its only row.
        assertEquals(listOf("Maths"), main.rows())
    }

    @Test
    fun aGradingSystemChosenWhileTheFormIsOpenIsTheOneTheGradeIsCheckedAgainst() {
        // With entity_type 0 the activity shows the grade form, as the etGrade and btnCommit views
        // used below show.
        val controller = Robolectric.buildActivity(CommitActivity::class.java, Intent(app, CommitActivity::class.java).putExtra("entity_type", 0)).setup()
        idle()
        // The grading system chooser, opened from the form, stores the letters system; the form resumes.
        controller.pause()
        AppSettings.getPreferences(app).edit().putString(GradeColors.PREF_GRADING_SYSTEM, "letters").commit()
        controller.resume()
        val activity = controller.get()

        activity.findViewById<EditText>(R.id.etGrade).setText("B")
        activity.findViewById<Button>(R.id.btnCommit).performClick()
        idle()
        // The error icon stays hidden only if "B" was accepted as a grade.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ivGradeError).visibility)
    }
}
