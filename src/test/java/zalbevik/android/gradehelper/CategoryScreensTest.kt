/*
 * Robolectric tests that store data through the application's repositories, then launch
 * MainActivity straight into one drawer category and check the texts its screen shows. Each test
 * first calls enter, which saves the shared planner before running its block so that stored rows
 * have a planner to belong to. It then calls open, which starts the activity with the
 * "k_override_identifier" extra and polls the view tree until an expected text appears. texts
 * flattens every TextView under a view in tree order, so assertions can slice that list from a
 * heading onward and count or search within it.
 */
package zalbevik.android.gradehelper

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.livedata.TimeFormatter
import app.planner.storage.Grade
import app.planner.storage.RealmManager
import io.realm.Realm
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import zalbevik.android.gradehelper.home.HomeAdapter
import zalbevik.android.gradehelper.home.HomeOverview
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Locale

/** Each category's screen from the drawer, showing data entered through the app's repositories. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CategoryScreensTest {
    /**
     * The Robolectric application is cast to MyApplication, whose repositories every test writes
     * through.
     */
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val planner = Planner("p1", "School", LocalDateTime.now())
    /**
     * The term runs from 30 days before today to 60 days after it, so grades dated today fall
     * inside it.
     */
    private val term = Term(1L, planner, "Winter", LocalDate.now().minusDays(30), LocalDate.now().plusDays(60))
    private val math = Subject("s1", planner, listOf(term), null, null, "Math", 0xFF3F51B5.toInt(), null, null, LocalDateTime.now())

    /**
     * Saving the planner and the block both run inside runBlocking, so suspending repository
     * writes complete before any screen opens.
     */
    private fun enter(block: suspend MyApplication.() -> Unit) = runBlocking {
        app.plannerRepository.savePlanner(planner)
        app.block()
    }

    /**
     * Depth-first collection: a TextView yields its text, a ViewGroup yields its children's texts
     * in child order, and any other view yields nothing. The order matters because callers slice
     * the list from the index of a heading.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Opens the category and waits until its screen shows [text]. */
    private fun open(key: String, text: String): MainActivity {
        // The extra carries a category key, which makes the activity open on that category instead
        // of its usual start.
        val intent = Intent(app, MainActivity::class.java).putExtra("k_override_identifier", key)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Each round advances the main looper's clock by 100 ms, then sleeps 100 ms of real time
        // for background work, for at most 60 rounds (about 6 s on each clock). The match is by
        // substring, so the text may be part of a longer label.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (texts(activity.window.decorView).any { text in it }) return activity
            Thread.sleep(100)
        }
        // The message lists everything the screen showed, which tells a missing row apart from a
        // differently formatted one.
        throw AssertionError("$key shows no \"$text\": ${texts(activity.window.decorView)}")
    }

    /**
     * The homework is due today and has id "hw1", which the agenda test reads back by that id.
     */
    private fun homework() = Homework("hw1", planner, null, "Read chapter 3", LocalDate.now(), null, false, null, null, null, null, null)

    @Test
    fun homeShowsTheEnteredHomework() {
        enter { eventRepository.createEvent(homework()) }
        open("home", "Read chapter 3")
    }

    @Test
    fun homeShowsTodaysLessonsOnceEachWithTheirTimesAndTheHomework() {
        // The current time as minutes since midnight, the unit that occurrence start and end times
        // use; at 14:05 this is 845.
        val now = LocalTime.now().let { it.hour * 60L + it.minute }
        // The last list, 1..7, covers every day of the week, so today counts whatever day the test
        // runs on.
        val timetable = Timetable(
            "t1", planner, "Week", 0, Timetable.DurationUnit.HOUR, 8, LocalDateTime.now(), Timetable.Type.WEEKLY,
            null, null, 1, LocalDate.now(), 0, emptyMap(), 1, LocalDate.now(), (1..7).toList()
        )
        // Each lesson gets a single occurrence today, whose id is "o" followed by the lesson id.
        fun lesson(id: String, name: String, start: Long, end: Long) = Lesson(id, timetable, null, name, null, null, null,
            emptyList(), listOf(LessonOccurrence("o$id", id, LocalDate.now(), startTime = start, endTime = end)), LocalDateTime.now())
        enter {
            // RealmManager is handed the default Realm instance before the repositories are used.
            RealmManager.getInstance().setRealm(Realm.getDefaultInstance())
            timetableRepository.saveTimetable(timetable)
            timetableRepository.setSelectedTimetableId("t1")
            // Maths began 30 minutes ago (clamped to 0 just after midnight) and is still running,
            // Physics starts this minute, and Chemistry starts in an hour; at 845 the three run
            // 815–860, 845–890 and 905–950.
            lessonRepository.saveLesson(lesson("l1", "Maths", (now - 30).coerceAtLeast(0), now + 15))
            lessonRepository.saveLesson(lesson("l2", "Physics", now, now + 45))
            lessonRepository.saveLesson(lesson("l3", "Chemistry", now + 60, now + 105))
            eventRepository.createEvent(homework())
        }
        // The wait is for Chemistry, the latest of the three lessons.
        val activity = open("home", "Chemistry")
        var shown = texts(activity.window.decorView)
        // The texts from the Today heading to the end of the list; if the heading were missing,
        // indexOf would give -1 and subList would throw.
        val today = shown.subList(shown.indexOf(app.getString(R.string.label_today)), shown.size)
        // The lesson starting this minute is a current card, not also one of the next classes.
        assertEquals(today.toString(), listOf(1, 1, 1), listOf("Maths", "Physics", "Chemistry").map { n -> today.count { n in it } })
        assertTrue(today.toString(), today.any { "Read chapter 3" in it })
        // Physics' start and end minutes are formatted the way the app formats them, through
        // TimeFormatter with the default locale.
        val (start, end) = listOf(now, now + 45).map { TimeFormatter.format(app, Locale.getDefault(), it.toInt()) }
        // Some single text must contain the start before the end; if the end were absent, indexOf
        // would give -1 and the comparison would fail.
        assertTrue(today.toString(), today.any { start in it && it.indexOf(start) < it.indexOf(end) })

        // Tomorrow has nothing due, and its agenda says so without speaking of today.
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The Tomorrow title's adapter position is found so that scrolling to it makes the list
        // bind tomorrow's rows, which may lie below the screen.
        val tomorrowRow = (list.adapter as HomeAdapter).currentList.indexOfFirst { (it as? HomeOverview.TitleItem)?.title == app.getString(R.string.label_tomorrow) }
        (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(tomorrowRow, 0)
        shadowOf(Looper.getMainLooper()).idle()
        shown = texts(activity.window.decorView)
        // The texts are sliced again from the Tomorrow heading once the scrolled rows are laid
        // out.
        val tomorrow = shown.subList(shown.indexOf(app.getString(R.string.label_tomorrow)), shown.size)
        assertTrue(tomorrow.toString(), app.getString(R.string.label_no_events) in tomorrow)
        assertTrue(tomorrow.toString(), app.getString(R.string.home_today_events_empty) !in tomorrow)
    }

    @Test
    fun agendaListsTheHomeworkAndItsCheckMarksItDone() {
        enter { eventRepository.createEvent(homework()) }
        val activity = open("agenda", "Read chapter 3")
        // findViewById returns the first view with id check, which here is the only homework's
        // check mark.
        activity.findViewById<View>(R.id.check).performClick()
        // The test polls the stored event rather than the screen, for up to 60 rounds; the !!
        // fails if "hw1" cannot be read back.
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
            // Two grades of the subject in the same term, 2.0 and 4.0, each given 1.0 as its next
            // value; the screen is expected to begin some text with their mean, (2.0 + 4.0) / 2 =
            // 3.
            gradeRepository.insertGradeRemoteOrLocal(Grade("g1", planner, math, term, 2.0, 1.0, null, null, LocalDate.now(), null))
            gradeRepository.insertGradeRemoteOrLocal(Grade("g2", planner, math, term, 4.0, 1.0, null, null, LocalDate.now(), null))
        }
        val activity = open("subjects", "Math")
        // startsWith accepts "3", "3.0" or "3,00" alike, whatever number format the screen uses.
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
        // With an empty block, enter only saves the planner.
        enter { }
        // The planners the app reads once its main screen observes them.
        app.plannerRepository.getPlannersLiveData().observeForever { }
        // The main looper's clock is advanced so the new observer receives the planners before the
        // form opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val form = Robolectric.buildActivity(CommitActivity::class.java,
            Intent(app, CommitActivity::class.java).putExtra(CommitActivity.ENTITY_TYPE, 7)).setup().get()
        form.findViewById<android.widget.EditText>(R.id.etName).setText("Ms Novak")
        form.findViewById<android.widget.CompoundButton>(R.id.switchFlag).isChecked = true
        form.findViewById<android.widget.Button>(R.id.btnCommit).performClick()
        // The test waits up to 20 rounds of 50 ms for the form to finish after committing.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); if (!form.isFinishing) Thread.sleep(50) }
        assertTrue(form.isFinishing)
        // The expected row is the teachers_flagged string formatted with the name, so the checked
        // switch has to show in the list.
        open("teachers", app.getString(R.string.teachers_flagged, "Ms Novak"))
    }
}
