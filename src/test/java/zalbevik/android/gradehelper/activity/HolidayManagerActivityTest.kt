/*
 * Robolectric tests of HolidayManagerActivity: a holiday is added or edited through its
 * AlertDialog form, and an added holiday must blank its days in the timetable's week grid.
 * pickDate drives a date button and the DatePickerDialog it opens. The grid is laid out at a fixed
 * width and tapped at computed points with tap, and each tap is judged by whether a lesson sheet
 * fragment appears. idle alternates draining the main looper with short real sleeps, so work
 * finished on other threads can post back.
 */
package zalbevik.android.gradehelper.activity

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.viewmodel.LessonsViewModel
import app.viewmodel.SubjectViewModelFactory2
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
import org.robolectric.shadows.ShadowToast
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.presentation.timetable.dialog.LessonBottomSheetDialogFragment
import zalbevik.android.gradehelper.presentation.timetable.fragment.TimetableFragment
import zalbevik.android.gradehelper.presentation.timetable.layout.TimetableLayout
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.TemporalAdjusters

@RunWith(RobolectricTestRunner::class)
class HolidayManagerActivityTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    /**
     * The Monday of the current week (today, if today is Monday); nextMonday is a week later, so
     * the holiday lies wholly in the future.
     */
    private val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    private val nextMonday = monday.plusWeeks(1)

    /**
     * Eight rounds of draining the main looper and sleeping 30 ms, about a quarter of a second in
     * all.
     */
    private fun idle() = repeat(8) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }

    /**
     * A DOWN and an UP event 50 ms apart at the same point, in the view's own coordinates, which
     * makes a short tap.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * The latest dialog is taken to be the date picker that the button just opened. DatePicker
     * months count from 0, so April (monthValue 4) is passed as 3.
     */
    private fun pickDate(dialog: AlertDialog, button: Int, date: LocalDate) {
        dialog.findViewById<View>(button)!!.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The dialog's button hands its click on through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun holidayAddedOnTheScreenIsListedAndLeavesItsDaysEmptyInTheWeekGrid() {
        val planner = Planner("p1", "School", LocalDateTime.now())
        runBlocking { app.plannerRepository.savePlanner(planner) }
        // MainActivity is started first; it later hosts the view model and the timetable page.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Observing the planners LiveData, followed by idle, lets the planners be read before the
        // timetable is saved.
        app.plannerRepository.getPlannersLiveData().observeForever { }
        idle()
        // The weekly timetable starts on this Monday, and its last list holds days 1 to 5.
        val timetable = Timetable(
            "t1", planner, "School", 0, Timetable.DurationUnit.HOUR, 8, LocalDateTime.now(), Timetable.Type.WEEKLY,
            null, null, 1, monday, 0, emptyMap(), 1, monday, listOf(1, 2, 3, 4, 5)
        )
        runBlocking {
            app.timetableRepository.saveTimetable(timetable)
            // Maths every Monday and Thursday, 10:00-11:00.
            app.lessonRepository.saveLesson(Lesson(
                "l1", timetable, null, "Maths", 0, null, null, emptyList(),
                listOf(
                    LessonOccurrence("o1", "l1", monday, startTime = 600L, endTime = 660L),
                    LessonOccurrence("o2", "l1", monday.plusDays(3), startTime = 600L, endTime = 660L)
                ),
                LocalDateTime.now()
            ))
        }
        app.timetableRepository.setSelectedTimetableId("t1")

        // A break from next Monday to Wednesday, added through the holidays screen.
        val screen = Robolectric.buildActivity(HolidayManagerActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.btnAddHoliday).performClick()
        val form = ShadowDialog.getLatestDialog() as AlertDialog
        form.findViewById<EditText>(R.id.etHolidayName)!!.setText("Spring break")
        pickDate(form, R.id.btnHolidayStart, nextMonday)
        pickDate(form, R.id.btnHolidayEnd, nextMonday.plusDays(2))
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The holiday list is the third child (index 2) of the layout that holds the add button;
        // its first row's first TextView must start with the holiday's name.
        val list = (screen.findViewById<View>(R.id.btnAddHoliday).parent as LinearLayout).getChildAt(2)
        assertTrue(((list as android.view.ViewGroup).getChildAt(0) as LinearLayout).getChildAt(0).let { it as TextView }
            .text.startsWith("Spring break"))

        // Next week's grid: Monday's slot is empty, Thursday's holds the lesson.
        val lessons = ViewModelProvider(main, SubjectViewModelFactory2(
            app, app.subjectRepository, app.timetableRepository, app.collaborativeRepository,
            app.lessonRepository, app.lessonOccurrenceRepository, app.holidayRepository
        ))[LessonsViewModel::class.java]
        // The view model is obtained from main, the activity the page is added to, and is pointed
        // at this planner and timetable before the page is created.
        lessons.setPlanner(planner)
        lessons.setTimetable(timetable)
        // The page shows the 7 days starting next Monday, the week that contains the holiday.
        val page = TimetableFragment.newInstance(nextMonday, 7, true)
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        idle()
        val grid = page.requireView().findViewById<TimetableLayout>(R.id.timetableLayout)
        // The grid is 736 px wide with unbounded height, so it takes its full height; drawing it
        // once into a bitmap runs its draw pass before the taps.
        grid.measure(View.MeasureSpec.makeMeasureSpec(736, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        grid.layout(0, 0, grid.measuredWidth, grid.measuredHeight)
        grid.draw(Canvas(Bitmap.createBitmap(736, grid.measuredHeight, Bitmap.Config.ARGB_8888)))
        val density = app.resources.displayMetrics.density
        // Column width assumes a 36 dp time column, then 7 equal day columns; at density 1 this is
        // (736 - 36) / 7 = 100 px.
        val column = (736 - 36 * density) / 7
        // The middle of Monday's column, at 10.5 hours of 64 dp each, which is 10:30, inside the
        // 10:00–11:00 lesson; at density 1 the tap lands at (86, 672).
        tap(grid, 36 * density + 0.5f * column, 10.5f * 64 * density)
        idle()
        assertEquals(0, page.childFragmentManager.fragments.filterIsInstance<LessonBottomSheetDialogFragment>().size)
        // 3.5 columns lands on Thursday, outside the Monday-to-Wednesday break, so the lesson
        // there opens its sheet.
        tap(grid, 36 * density + 3.5f * column, 10.5f * 64 * density)
        idle()
        assertEquals(1, page.childFragmentManager.fragments.filterIsInstance<LessonBottomSheetDialogFragment>().size)
    }

    @Test
    fun anEditedHolidayIsListedAtOnceAndABlankNameKeepsTheFormWithAWord() {
        val planner = Planner("p1", "School", LocalDateTime.now())
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            app.plannerRepository.setSelectedPlannerId("p1")
            // The holiday runs from nextMonday to four days later.
            app.holidayRepository.saveHoliday(Holiday("h1", planner, "Easter", nextMonday, nextMonday.plusDays(4), true))
        }
        app.plannerRepository.getPlannersLiveData().observeForever { }
        val screen = Robolectric.buildActivity(HolidayManagerActivity::class.java).setup().get()
        idle()
        // The first row of the holiday list, found by the same child indices as in the test above.
        val list = ((screen.findViewById<View>(R.id.btnAddHoliday).parent as LinearLayout).getChildAt(2) as android.view.ViewGroup).getChildAt(0) as LinearLayout
        list.getChildAt(0).performClick()
        val form = ShadowDialog.getLatestDialog() as AlertDialog
        val name = form.findViewById<EditText>(R.id.etHolidayName)!!
        // A single space counts as a blank name: a toast appears and the form stays open.
        name.setText(" ")
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Please fill in the required fields", ShadowToast.getTextOfLatestToast())
        assertTrue(form.isShowing)

        name.setText("Spring break")
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(form.isShowing)
        // The row shows the name, a newline, then the start and end dates in ISO form joined by an
        // en dash; it is read from the same row view without reopening the screen.
        assertEquals("Spring break\n$nextMonday – ${nextMonday.plusDays(4)}", (list.getChildAt(0) as TextView).text.toString())
    }
}
