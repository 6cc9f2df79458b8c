package zalbevik.android.gradehelper

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.planner.storage.Grade
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

/** Each category's screen from the drawer, showing data entered through the app's repositories. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CategoryScreensTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val planner = Planner("p1", "School", LocalDateTime.now())
    private val term = Term(1L, planner, "Winter", LocalDate.now().minusDays(30), LocalDate.now().plusDays(60))
    private val math = Subject("s1", planner, listOf(term), null, null, "Math", 0xFF3F51B5.toInt(), null, null, LocalDateTime.now())

    private fun enter(block: suspend MyApplication.() -> Unit) = runBlocking {
        app.plannerRepository.savePlanner(planner)
        app.block()
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Opens the category and waits until its screen shows [text]. */
    private fun open(key: String, text: String): MainActivity {
        val intent = Intent(app, MainActivity::class.java).putExtra("k_override_identifier", key)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (texts(activity.window.decorView).any { text in it }) return activity
            Thread.sleep(100)
        }
        throw AssertionError("$key shows no \"$text\": ${texts(activity.window.decorView)}")
    }

    private fun homework() = Homework("hw1", planner, null, "Read chapter 3", LocalDate.now(), null, false, null, null, null, null, null)

    @Test
    fun homeShowsTheEnteredHomework() {
        enter { eventRepository.createEvent(homework()) }
        open("home", "Read chapter 3")
    }

    @Test
    fun agendaListsTheHomeworkAndItsCheckMarksItDone() {
        enter { eventRepository.createEvent(homework()) }
        val activity = open("agenda", "Read chapter 3")
        activity.findViewById<View>(R.id.check).performClick()
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val stored = app.eventRepository.getEvent(planner.id, "hw1")!!
            if (stored.isDone) return
            Thread.sleep(100)
        }
        throw AssertionError("homework not done")
    }

    @Test
    fun subjectsShowTheSubjectWithItsAverage() {
        enter {
            termRepository.saveTerms(listOf(term))
            subjectRepository.saveSubject(math)
            gradeRepository.insertGradeRemoteOrLocal(Grade("g1", planner, math, term, 2.0, 1.0, null, null, LocalDate.now(), null))
            gradeRepository.insertGradeRemoteOrLocal(Grade("g2", planner, math, term, 4.0, 1.0, null, null, LocalDate.now(), null))
        }
        val activity = open("subjects", "Math")
        assertTrue(texts(activity.window.decorView).toString(), texts(activity.window.decorView).any { it.startsWith("3") })
    }

    @Test
    fun gradesListTheGradeUnderItsSubject() {
        enter {
            termRepository.saveTerms(listOf(term))
            subjectRepository.saveSubject(math)
            gradeRepository.insertGradeRemoteOrLocal(Grade("g1", planner, math, term, 2.0, 1.0, null, null, LocalDate.now(), null))
        }
        open("grades", "Math")
    }

    @Test
    fun teachersListShowsTheTeacherAddedInItsForm() {
        enter { }
        // The planners the app reads once its main screen observes them.
        app.plannerRepository.getPlannersLiveData().observeForever { }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val form = Robolectric.buildActivity(CommitActivity::class.java,
            Intent(app, CommitActivity::class.java).putExtra(CommitActivity.ENTITY_TYPE, 7)).setup().get()
        form.findViewById<android.widget.EditText>(R.id.etName).setText("Ms Novak")
        form.findViewById<android.widget.CompoundButton>(R.id.switchFlag).isChecked = true
        form.findViewById<android.widget.Button>(R.id.btnCommit).performClick()
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); if (!form.isFinishing) Thread.sleep(50) }
        assertTrue(form.isFinishing)
        open("teachers", app.getString(R.string.teachers_flagged, "Ms Novak"))
    }
}
