/*
 * Checks under Robolectric that starting the main activity shows the rating prompt only after both
 * enough launches and enough days since the first launch, by counting real launches and
 * back-dating the stored first-launch time.
 */
package app.livedata

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import zalbevik.android.gradehelper.MainActivity

@RunWith(RobolectricTestRunner::class)
class AppRaterTest {

    @Test
    fun ratingPromptComesAtTheFifthLaunchOnceThreeDaysHavePassed() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Each call builds a new main activity from the package's launcher intent and runs setup,
        // which counts as one launch.
        val launch = { Robolectric.buildActivity(MainActivity::class.java, launcher).setup() }

        repeat(5) { launch() }
        assertNull("five launches within three days", ShadowDialog.getLatestDialog())

        val prefs = app.getSharedPreferences("apprater", Context.MODE_PRIVATE)
        // Moving the first launch four days back gets past the three-day gate without waiting, and
        // commit writes at once so the next launch reads it.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit()
        launch()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        // Five launches came before the back-dating and one after, so the counter stands at six.
        assertEquals(6L, prefs.getLong("launch_count", 0))
    }
}
