/*
 * Provides enterLesson, which the other widget tests also use, and checks that the day, upcoming
 * and combo timetable widgets show a lesson entered through the repositories. Each widget is
 * placed with placeAndWait and its Glance state is read back. For the day widget, a second lesson
 * is added and UpdateInfoAction is run to make the state read again.
 */
package zalbevik.android.gradehelper.widgets

import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.state.getAppWidgetState
import io.realm.Realm
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.widgets.day.TimetableDayInfo
import zalbevik.android.gradehelper.widgets.day.TimetableDayStateDefinition
import zalbevik.android.gradehelper.widgets.day.TimetableDayWidgetReceiver
import zalbevik.android.gradehelper.widgets.day.UpdateInfoAction
import zalbevik.android.gradehelper.widgets.upcoming.TimetableUpcomingClassInfo
import zalbevik.android.gradehelper.widgets.upcoming.TimetableUpcomingClassStateDefinition
import zalbevik.android.gradehelper.widgets.upcoming.TimetableUpcomingClassWidgetReceiver
import app.timetable.widget.TimetableComboWidgetReceiver
import java.time.LocalDate
import java.time.LocalDateTime

/** Enters a timetable and a lesson held tomorrow at 8:00 through the app's repositories. */
internal fun enterLesson(app: MyApplication, id: String, name: String) = runBlocking {
    // The planner and timetable keep the same ids on each call, so a second call saves p1 and t1
    // again and only adds a new lesson.
    val planner = Planner("p1", "School", LocalDateTime.now())
    val timetable = Timetable(
        "t1", planner, "Week", 0, Timetable.DurationUnit.HOUR, 8, LocalDateTime.now(), Timetable.Type.WEEKLY,
        null, null, 1, LocalDate.now(), 0, emptyMap(), 1, LocalDate.now(), (1..7).toList()
    )
    app.plannerRepository.savePlanner(planner)
    // Planner and timetable are selected as well as saved.
    app.plannerRepository.setSelectedPlannerId("p1")
    app.timetableRepository.saveTimetable(timetable)
    app.timetableRepository.setSelectedTimetableId("t1")
    // Times are minutes from midnight: 8 * 60 = 480 to 540, that is 8:00 to 9:00 on the day after
    // today; the occurrence id is "o" followed by the lesson id.
    app.lessonRepository.saveLesson(Lesson(
        id, timetable, null, name, null, null, null, emptyList(),
        listOf(LessonOccurrence("o$id", id, LocalDate.now().plusDays(1), startTime = 8 * 60L, endTime = 9 * 60L)), LocalDateTime.now()
    ))
}

@RunWith(RobolectricTestRunner::class)
class TimetableWidgetTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    /**
     * Computed once when the test instance is created and used as the key for the lessons read
     * back.
     */
    private val tomorrow = LocalDate.now().plusDays(1)

    private fun enterLesson(id: String, name: String) = enterLesson(app, id, name)

    /**
     * The cast fails if the state is not Loaded, and the !! fails if tomorrow has no entry; the
     * date is converted through its ISO text because lessonsByDate takes kotlinx dates.
     */
    private fun TimetableDayInfo.names() =
        (this as TimetableDayInfo.Loaded).map.lessonsByDate[kotlinx.datetime.LocalDate.parse(tomorrow.toString())]!!.map { it.lessonName }

    @Test
    fun dayWidgetShowsTheEnteredLessonAndItsUpdateActionReadsAgain() {
        enterLesson("l1", "Maths")
        val (glanceId, info) = placeAndWait(app, 11, TimetableDayWidgetReceiver::class.java, TimetableDayStateDefinition) { it is TimetableDayInfo.Loaded }
        assertTrue("Maths" in info.names())

        // Added after the state has loaded, so the stored state lacks Physics until the action
        // runs.
        enterLesson("l2", "Physics")
        // The action redraws through the main thread, so that thread keeps running meanwhile.
        val action = Thread { runBlocking { UpdateInfoAction().onAction(app, glanceId, actionParametersOf()) } }.apply { start() }
        // Idles the main looper every 50 ms until the action's thread ends.
        while (action.isAlive) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(50) }
        // Compared as sets, so the order of the two lessons does not matter.
        assertEquals(setOf("Maths", "Physics"), runBlocking { getAppWidgetState(app, TimetableDayStateDefinition, glanceId) }.names().toSet())
    }

    @Test
    fun upcomingAndComboWidgetsShowTheEnteredLesson() {
        enterLesson("l1", "Maths")
        // Ids 21 and 22 keep the two widgets apart; the combo widget's state is also read with the
        // upcoming-class definition.
        for ((id, receiver) in listOf(21 to TimetableUpcomingClassWidgetReceiver::class.java, 22 to TimetableComboWidgetReceiver::class.java)) {
            val (_, info) = placeAndWait(app, id, receiver, TimetableUpcomingClassStateDefinition) { it is TimetableUpcomingClassInfo.Success }
            assertEquals(listOf("Maths"), (info as TimetableUpcomingClassInfo.Success).data.lessons.map { it.lessonName })
        }
    }
}
