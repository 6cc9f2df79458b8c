/*
 * Robolectric tests of how MainActivity picks and changes its category: the category it starts in,
 * how drawer choices and the back button move between categories, and how recreation, a stored
 * preference and a launch extra decide which category is shown. launch builds the activity from
 * the package's launcher intent unless one is passed, first asserting that the intent targets
 * MainActivity.
 */
package zalbevik.android.gradehelper

import android.content.Intent
import app.navigation.AppCategory
import app.subjects.SubjectListFragment
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import zalbevik.android.gradehelper.utilities.MyApplication

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(intent: Intent? = null): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val launcher = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // This fails early if the manifest's launcher component is not MainActivity.
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    }

    @Test
    fun startsIntoHomeThenDrawerChoiceAndBackReturnToThePreviousCategory() {
        val activity = launch()
        assertTrue(activity.application is MyApplication)
        assertEquals(AppCategory.HOME, activity.currentCategory)

        val drawer = activity.findViewById<NavigationView>(R.id.navigation_view)
        // Two drawer choices in a row build a history: back from Grades returns to Agenda, back
        // again returns to Home, and a third back finishes the activity.
        drawer.menu.performIdentifierAction(AppCategory.AGENDA.id, 0)
        drawer.menu.performIdentifierAction(AppCategory.GRADES.id, 0)
        assertEquals(AppCategory.GRADES, activity.currentCategory)
        assertEquals(activity.getString(R.string.drawer_grades), activity.supportActionBar!!.title)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(AppCategory.AGENDA, activity.currentCategory)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(AppCategory.HOME, activity.currentCategory)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRecreatedScreenKeepsItsCategory() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        controller.get().findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(AppCategory.GRADES.id, 0)

        // recreate passes through saved instance state; both the category and the container's
        // fragment, SubjectListFragment for Grades, must survive it.
        val activity = controller.recreate().get()
        assertEquals(AppCategory.GRADES, activity.currentCategory)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is SubjectListFragment)
    }

    @Test
    fun overrideExtraOpensItsCategoryAndDefaultTabPreferenceIsTheStart() {
        val app = RuntimeEnvironment.getApplication()
        // commit writes the preference synchronously, so the stored start category exists before
        // launch reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("pref_default_navigation_identifier", AppCategory.CALENDAR.id).commit()
        assertEquals(AppCategory.CALENDAR, launch().currentCategory)

        // The override extra takes a category key and wins over the CALENDAR preference, which is
        // still stored at this point.
        val intent = Intent(app, MainActivity::class.java).putExtra("k_override_identifier", AppCategory.TIMETABLE.key)
        assertEquals(AppCategory.TIMETABLE, launch(intent).currentCategory)
    }
}
