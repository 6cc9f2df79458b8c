/*
 * Checks end to end that a lesson saved in the editor with two occurrences shows up in both slots
 * of the week grid. The test seeds a planner and a timetable that starts on this week's Monday,
 * then opens the lesson editor as a Monday 10:00 grid tap would. It adds a Wednesday 12:00
 * occurrence by driving LessonOccurrenceViewModel directly and commits. It then loads
 * LessonsViewModel on MainActivity, adds a TimetableFragment page, and lays out and draws its grid
 * by hand. It taps both slots and expects each tap to open a lesson sheet named Chemistry.
 */
package zalbevik.android.gradehelper.presentation.timetable

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import app.commit.dialogs.LessonOccurrenceBottomSheetFragment
import app.viewmodel.LessonOccurrenceViewModel
import app.viewmodel.LessonsViewModel
import app.viewmodel.SubjectViewModelFactory2
import app.viewmodel.TimetableViewModelFactory4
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
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.presentation.timetable.dialog.LessonBottomSheetDialogFragment
import zalbevik.android.gradehelper.presentation.timetable.fragment.TimetableFragment
import zalbevik.android.gradehelper.presentation.timetable.layout.TimetableLayout
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.TemporalAdjusters

@RunWith(RobolectricTestRunner::class)
class LessonInGridTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    /**
     * previousOrSame gives today when today is Monday; the timetable start and the grid page both
     * begin here, so Monday is column 0 and Wednesday is column 2.
     */
    private val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    /**
     * Eight drains with 30 ms sleeps, about 240 ms per call, more than the editor tests use.
     */
    private fun idle() = repeat(8) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }

    /**
     * A DOWN and an UP at the same point 50 ms apart, well under the long-press timeout, so the
     * grid sees a tap; x and y are in the view's own coordinates.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun lessonSavedInItsEditorForAnEmptySlotWithASecondOccurrenceShowsInBothSlotsOfTheWeekGrid() {
        runBlocking { app.plannerRepository.savePlanner(Planner("p1", "School", LocalDateTime.now())) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app.plannerRepository.getPlannersLiveData().observeForever { }
        idle()
        runBlocking {
            app.timetableRepository.saveTimetable(Timetable(
                "t1", app.plannerRepository.getSelectedPlanner(), "School", 0, Timetable.DurationUnit.HOUR, 8,
                LocalDateTime.now(), Timetable.Type.WEEKLY, null, null, 1, monday, 0, emptyMap(), 1, monday,
                listOf(1, 2, 3, 4, 5)
            ))
        }
        app.timetableRepository.setSelectedTimetableId("t1")
        idle()

        // The editor as a tap on Monday 10:00-11:00 of the grid opens it.
        val intent = Intent(app, CommitActivity::class.java).putExtra("entity_type", 3)
            .putExtra("selected_date_id", monday.toString())
            .putExtra("start_time_in_minutes", 600L).putExtra("end_time_in_minutes", 660L)
        val editor = Robolectric.buildActivity(CommitActivity::class.java, intent).setup().get()
        idle()
        editor.findViewById<CompoundButton>(R.id.switchSubject).isChecked = false
        editor.findViewById<EditText>(R.id.etName).setText("Chemistry")
        editor.findViewById<EditText>(R.id.etRoom).setText("Lab 2")
        // A second occurrence, Wednesday 12:00-13:00, through the occurrence sheet.
        editor.findViewById<View>(R.id.btAddMultiple).performClick()
        idle()
        // With the editor activity as owner, this returns the activity-scoped instance; the test
        // sets the day and the start time on it instead of using the sheet's pickers.
        val occurrence = androidx.lifecycle.ViewModelProvider(editor, TimetableViewModelFactory4(
            app, app.plannerRepository, app.timetableRepository, app.collaborativeRepository
        ))[LessonOccurrenceViewModel::class.java]
        // Monday plus 2 days is Wednesday, and 720 minutes after midnight is 12:00.
        occurrence.alignToWeekday(monday.plusDays(2))
        occurrence.setStartTime(720)
        val occurrenceSheet = editor.supportFragmentManager.findFragmentById(R.id.container)!!
            .childFragmentManager.fragments.filterIsInstance<LessonOccurrenceBottomSheetFragment>().single()
        // The fab adds the occurrence held by the view model to the lesson being edited.
        occurrenceSheet.requireView().findViewById<View>(R.id.fab).performClick()
        idle()
        editor.findViewById<Button>(R.id.btnCommit).performClick()
        idle()
        assertTrue(editor.isFinishing)

        // What the Timetable category's host hands the pages: the selected planner and timetable.
        val lessons = androidx.lifecycle.ViewModelProvider(main, SubjectViewModelFactory2(
            app, app.subjectRepository, app.timetableRepository, app.collaborativeRepository,
            app.lessonRepository, app.lessonOccurrenceRepository, app.holidayRepository
        ))[LessonsViewModel::class.java]
        runBlocking {
            lessons.setPlanner(app.plannerRepository.getSelectedPlanner())
            lessons.setTimetable(app.timetableRepository.getTimetablesByPlanner("p1").single())
        }
        // The tap math below splits the grid width into 7 columns, matching the 7 passed here.
        val page = TimetableFragment.newInstance(monday, 7, true)
        // commitNow attaches the page synchronously, so its view exists when the looper is drained
        // next.
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        idle()
        val grid = page.requireView().findViewById<TimetableLayout>(R.id.timetableLayout)
        // The width is fixed at 736 px and the height is unspecified, so the grid takes its full
        // height. It is then laid out and drawn once to an offscreen bitmap, so any work done in
        // onDraw has run before the taps.
        grid.measure(View.MeasureSpec.makeMeasureSpec(736, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        grid.layout(0, 0, grid.measuredWidth, grid.measuredHeight)
        grid.draw(Canvas(Bitmap.createBitmap(736, grid.measuredHeight, Bitmap.Config.ARGB_8888)))
        val density = app.resources.displayMetrics.density
        // x is a 36 dp gutter plus half a column, and y is 10.5 hours at 64 dp per hour. At
        // density 1 this is 36 + 0.5 × 700 / 7 = 86 px and 672 px, the middle of Monday's
        // 10:00–11:00 slot.
        tap(grid, 36 * density + 0.5f * (736 - 36 * density) / 7, 10.5f * 64 * density)
        idle()
        // Column 2.5 and hour 12.5; at density 1 this is 36 + 2.5 × 100 = 286 px and 800 px,
        // inside Wednesday 12:00–13:00.
        tap(grid, 36 * density + 2.5f * (736 - 36 * density) / 7, 12.5f * 64 * density)
        idle()
        // Each tap on a lesson adds its own sheet to the page's child fragments, so two successful
        // taps give two sheets.
        val sheets = page.childFragmentManager.fragments.filterIsInstance<LessonBottomSheetDialogFragment>()
        assertEquals(listOf("Chemistry", "Chemistry"), sheets.map { it.lessonName() })
    }

    /**
     * Returns the text of the first TextView in depth-first order that is not a Button, and
     * expects the lesson name to come first in the sheet's view.
     */
    private fun LessonBottomSheetDialogFragment.lessonName(): String? {
        fun first(group: android.view.ViewGroup): String? {
            for (i in 0 until group.childCount) {
                val child = group.getChildAt(i)
                if (child is android.widget.TextView && child !is Button) return child.text.toString()
                if (child is android.view.ViewGroup) first(child)?.let { return it }
            }
            return null
        }
        return first(requireView() as android.view.ViewGroup)
    }
}
