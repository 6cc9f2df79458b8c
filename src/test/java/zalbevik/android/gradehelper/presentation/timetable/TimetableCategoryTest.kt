/*
 * Tests of the Timetable category, reached by starting MainActivity with KEY_OVERRIDE_IDENTIFIER
 * set to "timetable". The first test taps an empty slot of the week grid and builds the lesson
 * editor from the intent that tap started. It saves a lesson there, then taps the same slot and
 * expects the lesson sheet to show the name. The second test chooses the daily layout through the
 * timetable settings view model. It expects a MainActivity started afterwards to host
 * WeekFragment2.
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
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.calendar.WeekFragment2
import app.settings.TimetablePreferenceFragment
import app.viewmodel.TimetableSettingsViewModel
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
import zalbevik.android.gradehelper.settings.PreferenceActivity
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDate
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class TimetableCategoryTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    /**
     * The timetable starts a week before today, so the current week lies inside its range.
     */
    private val weekAgo = LocalDate.now().minusWeeks(1)

    /**
     * Five looper drains with 20 ms sleeps between them.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /**
     * A DOWN and an UP at one point 50 ms apart, read by the grid as a tap.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * Found again on every call and measured to 736 px wide with free height, laid out, then drawn
     * to an offscreen bitmap so the grid reflects saved lessons before it is tapped.
     */
    private fun grid(main: MainActivity): TimetableLayout = main.findViewById<TimetableLayout>(R.id.timetableLayout).apply {
        measure(View.MeasureSpec.makeMeasureSpec(736, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        layout(0, 0, measuredWidth, measuredHeight)
        draw(Canvas(Bitmap.createBitmap(736, measuredHeight, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun lessonStartedFromAnEmptySlotIsSavedInItsEditorAndShownThereInTheWeekGrid() {
        runBlocking { app.plannerRepository.savePlanner(Planner("p1", "School", LocalDateTime.now())) }
        val main = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.KEY_OVERRIDE_IDENTIFIER, "timetable")
        ).setup().get()
        app.plannerRepository.getPlannersLiveData().observeForever { }
        idle()
        // The timetable is built from the planner getSelectedPlanner reports after MainActivity
        // has started, and it is selected right after.
        runBlocking {
            app.timetableRepository.saveTimetable(Timetable(
                "t1", app.plannerRepository.getSelectedPlanner(), "School", 0, Timetable.DurationUnit.HOUR, 8,
                LocalDateTime.now(), Timetable.Type.WEEKLY, null, null, 1, weekAgo, 0, emptyMap(), 1, weekAgo,
                listOf(1, 2, 3, 4, 5)
            ))
        }
        app.timetableRepository.setSelectedTimetableId("t1")
        idle()

        // A tap on the first day of the week at 10:30 starts a lesson there.
        val density = app.resources.displayMetrics.density
        // A 36 dp gutter plus half of one of 7 columns; at density 1 this is 36 + 0.5 × 700 / 7 =
        // 86 px.
        val x = 36 * density + 0.5f * (736 - 36 * density) / 7
        // 10.5 hours at 64 dp per hour; at density 1 this is 672 px, which is 10:30.
        val y = 10.5f * 64 * density
        tap(grid(main), x, y)
        idle()
        // The tap does not open the editor in Robolectric; it records the intent, and building
        // CommitActivity from that same intent carries the slot's extras into the editor.
        val editorIntent = shadowOf(main).nextStartedActivity
        // 3 is the same entity_type the lesson editor tests open with.
        assertEquals(3, editorIntent.getIntExtra("entity_type", -1))
        val editor = Robolectric.buildActivity(CommitActivity::class.java, editorIntent).setup().get()
        idle()
        editor.findViewById<CompoundButton>(R.id.switchSubject).isChecked = false
        editor.findViewById<EditText>(R.id.etName).setText("Chemistry")
        editor.findViewById<EditText>(R.id.etRoom).setText("Lab 2")
        editor.findViewById<Button>(R.id.btnCommit).performClick()
        idle()

        // The grid now holds the lesson in that slot: a tap there opens its sheet.
        tap(grid(main), x, y)
        idle()
        // The category host is the only top-level fragment; the page is its first child that is a
        // TimetableFragment.
        val page: Fragment = main.supportFragmentManager.fragments.single()
            .childFragmentManager.fragments.first { it is TimetableFragment }
        // single() expects the second tap to open exactly one lesson sheet, which only happens if
        // the grid now holds the lesson.
        val sheet = page.childFragmentManager.fragments.filterIsInstance<LessonBottomSheetDialogFragment>().single()
        assertEquals("Chemistry", (sheet.requireDialog().findViewById<View>(android.R.id.content) as android.view.ViewGroup)
            .let { findText(it) })
    }

    @Test
    fun dailyLayoutChosenOnTheTimetableSettingsPageShowsTheDayViewInTheCategory() {
        // The Type extra of 2 opens the timetable settings page, as the assertion below checks.
        val settings = Robolectric.buildActivity(
            PreferenceActivity::class.java, Intent(app, PreferenceActivity::class.java).putExtra("Type", 2)
        ).setup().get()
        idle()
        assertTrue(settings.supportFragmentManager.findFragmentById(R.id.container) is TimetablePreferenceFragment)
        // What the layout section's "Daily" tile does.
        ViewModelProvider(settings)[TimetableSettingsViewModel::class.java].setLayout(TimetableSettingsViewModel.TimetableLayout.DAY)

        // This MainActivity starts after the settings activity, so the layout chosen through
        // setLayout must still hold when the category is built.
        val main = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.KEY_OVERRIDE_IDENTIFIER, "timetable")
        ).setup().get()
        idle()
        val host = main.supportFragmentManager.fragments.single()
        // In the daily layout the category host's single child fragment is WeekFragment2.
        assertTrue(host.childFragmentManager.fragments.single() is WeekFragment2)
    }

    /**
     * Depth-first search for the first TextView that is not a Button; returns null when there is
     * none.
     */
    private fun findText(group: android.view.ViewGroup): String? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is android.widget.TextView && child !is Button) return child.text.toString()
            if (child is android.view.ViewGroup) findText(child)?.let { return it }
        }
        return null
    }
}
