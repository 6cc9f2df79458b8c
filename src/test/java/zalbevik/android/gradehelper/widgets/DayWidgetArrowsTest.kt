package zalbevik.android.gradehelper.widgets

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.widgets.day.TimetableDayInfo
import zalbevik.android.gradehelper.widgets.day.TimetableDayStateDefinition
import zalbevik.android.gradehelper.widgets.day.TimetableDayWidgetReceiver
import java.time.Duration

/** The day widget drawn as a host draws it; its own class, as WorkManager (Glance's sessions) is one per process. */
@RunWith(RobolectricTestRunner::class)
class DayWidgetArrowsTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    @Test
    fun nextDayArrowShowsTomorrowsLesson() {
        enterLesson(app, "l1", "Maths")
        val host = shadowOf(AppWidgetManager.getInstance(app))
        host.setAlwaysRecreateViewsDuringUpdate(true) // each redraw builds the view again, as a host's does
        placeAndWait(app, 12, TimetableDayWidgetReceiver::class.java, TimetableDayStateDefinition) { it is TimetableDayInfo.Loaded }
        fun views(v: View? = host.getViewFor(12)): List<View> =
            listOfNotNull(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        // Glance draws on WorkManager's threads and waits on the main looper's clock.
        fun drawUntil(done: () -> Boolean) = repeat(100) { if (!done()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) } }
        fun lessonList() = views().filterIsInstance<ListView>().singleOrNull()
        drawUntil { views().count { it.isClickable } == 2 }
        // Today has no lesson, so no list; the top bar's arrows (previous, next) are its clickable views.
        assertEquals(null, lessonList())
        views().filter { it.isClickable }[1].performClick()
        drawUntil { lessonList() != null }
        assertEquals(1, lessonList()!!.adapter.count) // tomorrow's Maths
    }
}
