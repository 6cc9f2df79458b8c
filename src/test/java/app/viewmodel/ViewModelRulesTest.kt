/*
 * Feeds the agenda, grades, week-grid and timetable-editor view models, either directly or through
 * their screens, and reads back what they emit. The agenda test seeds tasks around today and reads
 * both the per-day map and the overdue list. The grades test sorts three dated grades both ways.
 * The week-grid test lays out overlapping lessons. The editor test changes the current week in
 * CommitActivity, saves, and recomputes today's week from the stored timetable. The shared planner
 * and today fields give every test the same owner and reference day.
 */
package app.viewmodel

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.planner.storage.Grade
import app.subjects.SubjectListFragment.SortOrder
import app.timetable.TimetableUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
import zalbevik.android.gradehelper.realm.Exam
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.TemporalAdjusters

/** The rules the agenda, grades, week grid and timetable editor rest on, through their view models. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val planner = Planner("p1", "School", LocalDateTime.now())
    private val today = LocalDate.now()

    /**
     * Advances the looper 50 ms at a time with 20 ms real sleeps between steps, so delayed posts
     * and posts from other threads land before values are read.
     */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }

    /**
     * Builds an open or finished homework for the shared planner, with its id reused as its title,
     * so assertions can compare ids alone.
     */
    private fun homework(id: String, date: LocalDate, done: Boolean = false) =
        Homework(id, planner, null, id, date, null, done, null, null, null, null, null)

    @Test
    fun agendaListPadsTheNextSevenDaysAndOverdueHoldsOpenPastTasksOldestFirst() {
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            listOf(
                homework("today", today), homework("later", today.plusDays(10)), homework("doneToday", today, done = true),
                homework("yesterday", today.minusDays(1)), homework("lastWeek", today.minusDays(5)),
                homework("donePast", today.minusDays(2), done = true),
                Exam("exam", planner, null, "exam", today.minusDays(3), null, null, null, false, null, null, null, null, null)
            ).forEach { app.eventRepository.createEvent(it) }
        }
        val viewModel = EventViewModelFactory(app, app.eventRepository).create(AgendaViewModel::class.java)
        // Empty observers keep both LiveData active, so they compute the values the test reads
        // through value.
        viewModel.visibleTasks.observeForever { }
        viewModel.upcomingTasks.observeForever { }
        viewModel.setPlanner(planner)
        // The options sheet: list layout, next 7 days, finished tasks hidden.
        viewModel.updateOptions(AgendaViewModel.ViewOptions(AgendaViewModel.ViewLayout.LIST, AgendaViewModel.DateFilter.NEXT_7_DAYS, isShowingCompleted = false))
        idle()

        val days = viewModel.visibleTasks.value!!
        // Every day from today through seven days on is a key even when empty, eight keys in all,
        // in date order.
        assertEquals((0L..7L).map { today.plusDays(it) }, days.keys.toList())
        assertEquals(listOf("today"), days[today]!!.map { it.id })
        assertTrue(days.filterKeys { it != today }.values.all { it.isEmpty() })
        // The overdue list holds only open past tasks, oldest first: lastWeek, five days back,
        // comes before yesterday. donePast is finished, and the exam is expected to be absent.
        assertEquals(listOf("lastWeek", "yesterday"), viewModel.upcomingTasks.value!!.map { it.id })
    }

    @Test
    fun gradesSortedByRecentShowTheNewestFirstAndByOlderTheOldestFirst() {
        val term = Term(1L, planner, "Winter", today.minusDays(60), today.plusDays(60))
        // The term spans today, so the three grades, one, five and ten days old, all fall inside
        // it.
        val math = Subject("s1", planner, listOf(term), null, null, "Math", 0xFF3F51B5.toInt(), null, null, LocalDateTime.now())
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            app.termRepository.saveTerms(listOf(term))
            app.subjectRepository.saveSubject(math)
            listOf(10L to "old", 1L to "new", 5L to "mid").forEach { (ago, id) ->
                app.gradeRepository.insertGradeRemoteOrLocal(Grade(id, planner, math, term, 2.0, 1.0, null, null, today.minusDays(ago), null))
            }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("k_override_identifier", "grades")).setup().get()
        // The grades screen's view model, as its sort sheet reaches it.
        val viewModel = ViewModelProvider(activity)[GradesViewModel::class.java]
        // setSorting changes what sortedGrades emits. idle lets the new value arrive before it is
        // read.
        viewModel.setSorting(SortOrder.RECENT)
        idle()
        // RECENT orders by date, newest first: one, five, then ten days old. OLDER reverses this.
        assertEquals(listOf("new", "mid", "old"), viewModel.sortedGrades.value!!.grades.map { it.id })
        viewModel.setSorting(SortOrder.OLDER)
        idle()
        assertEquals(listOf("old", "mid", "new"), viewModel.sortedGrades.value!!.grades.map { it.id })
    }

    @Test
    fun weekGridOrdersLessonsByStartAndGivesOverlappingOnesTheirOwnColumns() {
        val monday = LocalDate.of(2026, 1, 5)
        val timetable = Timetable(
            "t1", null, "School", 0, Timetable.DurationUnit.HOUR, 8, LocalDateTime.now(), Timetable.Type.WEEKLY,
            null, null, 1, monday, 0, emptyMap(), 1, monday, listOf(1, 2, 3, 4, 5)
        )
        // Each lesson has one occurrence on the same Monday in week 0. long runs from 480 to 600
        // and short from 510 to 540, inside it. after runs from 600 to 660, starting exactly where
        // long ends.
        fun lesson(id: String, start: Long, end: Long) = Lesson(id, timetable, null, id, 0, null, null, emptyList(),
            listOf(LessonOccurrence("o$id", id, monday, startTime = start, endTime = end, weekIndex = 0)), LocalDateTime.now())
        // As TimetableFragment feeds it.
        val viewModel = TimetableViewModel2(app)
        // An active observer lets timetableData compute once the four setters below have supplied
        // the timetable, lessons, holidays and start date.
        viewModel.timetableData.observeForever { }
        viewModel.setTimetable(timetable)
        viewModel.setLessons(listOf(lesson("after", 600, 660), lesson("short", 510, 540), lesson("long", 480, 600)))
        viewModel.setHolidays(emptyList())
        viewModel.setStartDate(monday)
        idle()

        // The first part of the emitted pair maps each date to its laid-out lessons. The Monday
        // entry must exist.
        val day = viewModel.timetableData.value!!.first[monday]!!
        // Lessons come out sorted by start (480, 510, 600), whatever order they were passed in.
        assertEquals(listOf("long", "short", "after"), day.map { it.lessonWithOccurrenceIdAndDate.lesson.id })
        val long = day.first()
        // Column and column count of each: the two overlapping share the width, the one after has it all.
        assertEquals(listOf(0 to 2, 1 to 2, 0 to 1), day.map { it.startSpan to it.numberOfSpans })
        // 2 and 8 equal the long lesson's 120-unit span and its 480 start, each divided by 60.
        assertEquals(2f, long.length)
        assertEquals(8f, long.lengthOffset)
    }

    @Test
    fun currentWeekChosenInTheTimetableEditorMakesThisWeekThatWeekOfTheRotation() {
        val weekStart = TimetableUtils.getStartOfWeek(app)
        // getStartOfWeek gives the first weekday the app uses. start is the first day of today's
        // week moved back four weeks.
        val start = today.with(TemporalAdjusters.previousOrSame(weekStart.firstDayOfWeek)).minusWeeks(4)
        val timetable = Timetable(
            "t1", planner, "School", 0, Timetable.DurationUnit.PERIOD, 8, LocalDateTime.now(), Timetable.Type.WEEKLY,
            null, null, 3, start, 0, emptyMap(), 1, start, DayOfWeek.entries.map { it.value }
        )
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            app.plannerRepository.setSelectedPlannerId(planner.id)
            app.timetableRepository.saveTimetable(timetable)
        }
        // The 3 here matches the 3 given to the timetable. With the reference date four weeks
        // before this week and current week index 0, four weeks on in a cycle of three lands on
        // index 1, as asserted.
        fun weekOfToday(t: Timetable) = TimetableUtils.computeWeekIndex(today, t.referenceDate, t.currentWeekIndex, 3, weekStart, emptyList())
        assertEquals(1, weekOfToday(timetable))
        // The planner list is observed while the app runs (drawer, home); here the test does it.
        app.plannerRepository.getPlannersLiveData().observeForever { }
        idle()

        // Entity type 8 with id t1 opens the editor on the saved timetable. The extra keys are
        // given as literal strings.
        val intent = Intent(app, CommitActivity::class.java).putExtra("entity_type", 8).putExtra("entity_id", "t1")
        val editor = Robolectric.buildActivity(CommitActivity::class.java, intent).setup().get()
        idle()
        // The form shows for a timetable of one's own (the members row only for shared ones); the
        // current-week row shows the week of today.
        assertTrue(editor.findViewById<View>(R.id.btnStartWeek).isShown)
        editor.findViewById<View>(R.id.btnStartWeek).performClick()
        idle()
        val list = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
        // The dialog's RecyclerView is measured and laid out by hand, so view holders exist for
        // findViewHolderForAdapterPosition.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Position 2 is the third entry, which the button then shows as week 3.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        idle()
        assertEquals(editor.getString(R.string.timetable_week_format, "3"), editor.findViewById<View>(R.id.btnStartWeek).findViewById<TextView>(R.id.tvOccurrence).text.toString())
        // The number-of-periods picker opens on the timetable's 8 periods (choices 2..24).
        editor.findViewById<View>(R.id.btnNumberOfPeriods).performClick()
        idle()
        val periods = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
        periods.measure(0, 0); periods.layout(0, 0, 1000, 4000)
        // With choices starting at 2, position 6 holds 8, the timetable's period count, so its
        // radio control must be checked.
        assertTrue(periods.findViewHolderForAdapterPosition(6)!!.itemView.findViewById<CompoundButton>(R.id.md_control).isChecked)
        // The periods picker is closed without a choice, so only the week change is committed.
        ShadowDialog.getLatestDialog().dismiss()
        editor.findViewById<Button>(R.id.btnCommit).performClick()
        idle()
        // Read back from the repository after the commit, the timetable puts today at index 2, the
        // zero-based form of the week 3 that was picked.
        assertEquals(2, weekOfToday(app.timetableRepository.getTimetablesByPlanner("p1").single()))
    }
}
