/*
 * Drives PlannersActivity's dialogs under Robolectric: the floating button opens a name input, and
 * tapping a row opens a dialog with rename and select buttons. Each step fills the latest dialog's
 * input, presses its positive button and idles until the RecyclerView shows the row. Finally the
 * selected planner is read from the app's plannerRepository.
 */
package zalbevik.android.gradehelper.settings

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlannersActivityTest {

    /**
     * Ten rounds of advancing the main looper by 100 ms and sleeping 50 ms, so background writes
     * have real time to finish and their results reach the UI.
     */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun type(text: String) {
        val d = dialog() as MaterialDialog
        d.findViewById<TextInputEditText>(R.id.et_input).setText(text)
        d.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
    }

    /**
     * Only rows the RecyclerView has attached are searched; after 50 tries it fails with every
     * text on the screen and in each shown dialog.
     */
    private fun rowOf(list: RecyclerView, name: String): View {
        repeat(50) {
            (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row -> texts(row).contains(name) }?.let { return it }
            idle()
        }
        throw AssertionError("no row $name: ${texts(list.rootView)} ${ShadowDialog.getShownDialogs().map { texts(it.window!!.decorView) }}")
    }

    /**
     * EditText is a TextView, so typed input is included in the texts.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun plannerAddedRenamedAndSelected() {
        val activity = Robolectric.buildActivity(PlannersActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        activity.findViewById<View>(R.id.fab).performClick()
        type("Year 10")

        rowOf(list, "Year 10").performClick()
        dialog().findViewById<View>(R.id.btn_rename).performClick()
        idle()
        type("Year 11")

        rowOf(list, "Year 11").performClick()
        dialog().findViewById<View>(R.id.btn_select).performClick()
        idle()
        val repository = (activity.application as MyApplication).plannerRepository
        // getSelectedPlanner suspends, so it is run blocking; a null planner fails as a null name.
        assertEquals("Year 11", kotlinx.coroutines.runBlocking { repository.getSelectedPlanner() }?.name)
    }
}
