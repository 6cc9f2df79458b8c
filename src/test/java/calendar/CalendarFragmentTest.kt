/*
 * Opens MainActivity on the calendar category with one homework today and one lesson occurrence
 * tomorrow. It checks the day list, the indicator dots and the editor launch. A tap on tomorrow's
 * cell then switches the list to that day's lesson. titles reads the row titles, and idle drains
 * the main looper with short real sleeps so repository results reach the views.
 */
package calendar

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.navigation.AppCategory
import calendarview.CalendarView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDate
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class CalendarFragmentTest {

    /**
     * Runs twenty rounds of pending main-looper tasks with a 20 ms sleep between them. Unlike the
     * other tests, the looper clock is not advanced here.
     */
    private fun idle() = repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /**
     * Forces measure and layout so the RecyclerView attaches its rows, then reads each row's title
     * as the first child of its second child. A row built differently makes the casts throw.
     */
    private fun titles(list: RecyclerView): List<String> {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map {
            ((list.getChildAt(it) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0).let { t -> (t as TextView).text.toString() }
        }
    }

    @Test
    fun eventsAndLessonsShowOnTheirDaysAndTheListFollowsTheSelectedDate() {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        val today = LocalDate.now()
        val tomorrow = today.plusDays(1)
        val planner = Planner("p1", "School", LocalDateTime.now())
        val timetable = Timetable(
            "t1", planner, "Week", 0, Timetable.DurationUnit.HOUR, 8, LocalDateTime.now(), Timetable.Type.WEEKLY,
            null, null, 1, today, 0, emptyMap(), 1, today, (1..7).toList()
        )
        val lesson = Lesson(
            "l1", timetable, null, "Maths", 0xFF3366CC.toInt(), "B12", null, emptyList(),
            listOf(LessonOccurrence("o1", "l1", tomorrow, startTime = 8 * 60L, endTime = 9 * 60L)), LocalDateTime.now()
        )
        val subject = Subject("s1", planner, null, null, null, "History", 0xFFCC3333.toInt(), null, null, LocalDateTime.now())
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            app.plannerRepository.setSelectedPlannerId("p1")
            app.timetableRepository.saveTimetable(timetable)
            app.timetableRepository.setSelectedTimetableId("t1")
            app.lessonRepository.saveLesson(lesson)
            app.subjectRepository.saveSubject(subject)
            // The homework falls on today, the date the list shows first.
            app.eventRepository.createEvent(Homework("h1", planner, subject, "Read chapter 3", today, null, false, null, null, null, null, null))
        }

        val intent = Intent(app, MainActivity::class.java).putExtra("k_override_identifier", AppCategory.CALENDAR.key)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        val calendar = activity.findViewById<CalendarView>(R.id.calendarView)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Read chapter 3"), titles(list))
        // The homework's day carries one indicator dot.
        assertEquals(1, (calendar.findViewWithTag<ViewGroup>(today).getChildAt(1) as ViewGroup).childCount)

        // A tap on the homework opens its editor.
        list.getChildAt(0).performClick()
        // The click starts an activity rather than changing a view, so the started intent is read
        // from the activity's shadow. A homework row is expected to send entity_type 4.
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(CommitActivity::class.java.name, editor.component!!.className)
        assertEquals(4, editor.getIntExtra("entity_type", 0))

        // Tapping tomorrow's cell selects that date. The list then reloads and shows the lesson by
        // its name.
        calendar.findViewWithTag<ViewGroup>(tomorrow).performClick()
        idle()
        assertEquals(listOf("Maths"), titles(list))
    }
}
