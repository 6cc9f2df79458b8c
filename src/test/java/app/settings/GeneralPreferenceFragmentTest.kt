package app.settings

import androidx.appcompat.app.AppCompatActivity
import app.navigation.AppCategory
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import zalbevik.android.gradehelper.MainActivity

@RunWith(RobolectricTestRunner::class)
class GeneralPreferenceFragmentTest {

    @Test
    fun defaultTabChosenInTheDialogIsWhereTheAppStarts() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = GeneralPreferenceFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        fragment.showDefaultTabDialog()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.checkItem(2)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()

        assertEquals(AppCategory.CALENDAR, fragment.defaultTabState.value)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(AppCategory.CALENDAR, main.currentCategory)
    }
}
