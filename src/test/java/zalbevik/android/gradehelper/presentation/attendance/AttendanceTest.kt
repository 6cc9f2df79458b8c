/*
 * Robolectric tests that fill CommitActivity's attendance form as a user would, then check the
 * Attendance category of MainActivity and the stored rows. enter drives the form: it picks a
 * category from its bottom sheet, confirms the date picker and the time picker (when shown) with
 * their defaults, sets the excused switch, adds an optional note and commits. It then waits for
 * the form to finish. plannerSelected must run first, because stored reads the entries of planner
 * "att". Every wait goes through waitFor, which polls a condition between idle rounds.
 */
package zalbevik.android.gradehelper.presentation.attendance

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.planner.storage.Attendance.AttendanceCategory
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.Duration
import java.time.LocalDateTime

/** Attendance entries entered in their form (CommitActivity entity type 1), listed against the limits. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AttendanceTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    /**
     * Each idle runs five rounds of 50 ms of looper clock plus 20 ms of real sleep, so waitFor's
     * 60 tries allow 15 s of looper clock and 6 s of real time.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }

    /**
     * The condition is checked only after each idle, never before the first one.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(60) { idle(); if (condition()) return }
        throw AssertionError(what)
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Clicks the first clickable view, in depth-first order, whose subtree contains the text;
     * first throws if there is none.
     */
    private fun View.clickText(text: String) = clickables(this).first { text in texts(it) }.performClick()

    /**
     * A clickable view is listed before its descendants, so a whole row is chosen over a clickable
     * child inside it.
     */
    private fun clickables(view: View): List<View> =
        (if (view.isClickable) listOf(view) else emptyList()) +
            if (view is ViewGroup) (0 until view.childCount).flatMap { clickables(view.getChildAt(it)) } else emptyList()

    /**
     * The tagged dialog fragment is searched among the activity's fragments and their child
     * fragments, and the wait lasts until its dialog is showing, so the returned decor view is the
     * window on screen.
     */
    private fun CommitActivity.dialogView(tag: String): View {
        lateinit var dialog: DialogFragment
        waitFor("no $tag") {
            (supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
                .firstOrNull { it.tag == tag } as DialogFragment?)?.also { dialog = it }?.dialog?.isShowing == true
        }
        return dialog.requireDialog().window!!.decorView
    }

    /** Fills the form: the category from its sheet, today from the date picker, the time picker's time unless absent. */
    private fun enter(category: String, excused: Boolean, remarks: String?, activity: CommitActivity = form()) {
        activity.findViewById<View>(R.id.btnCategory).performClick()
        activity.dialogView("CategorySelectionBottomSheet").clickText(category)
        idle()
        activity.findViewById<View>(R.id.btnDate).performClick()
        // The date picker is confirmed with the date it opened on, which is today by the docstring
        // above.
        activity.dialogView("DatePickerFragment").findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        // The time button may be hidden; when it is visible, the picker's default time is
        // accepted.
        if (activity.findViewById<View>(R.id.btnTime).visibility == View.VISIBLE) {
            activity.findViewById<View>(R.id.btnTime).performClick()
            activity.dialogView("TimePickerFragment").findViewById<View>(com.google.android.material.R.id.material_timepicker_ok_button).performClick()
        }
        activity.findViewById<CompoundButton>(R.id.switchExcused).isChecked = excused
        if (remarks != null) {
            activity.findViewById<View>(R.id.btnRemarks).performClick()
            val note = activity.dialogView("NoteBottomSheetDialogFragment")
            note.findViewById<EditText>(R.id.noteInput).setText(remarks)
            note.findViewById<View>(R.id.btnSubmit).performClick()
        }
        idle()
        activity.findViewById<Button>(R.id.btnCommit).performClick()
        // The failure message adds the latest toast and the form's texts, which usually say why
        // the commit was refused.
        waitFor("form not closed: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + texts(activity.window.decorView)) { activity.isFinishing }
    }

    private fun form(id: String? = null) = Robolectric.buildActivity(CommitActivity::class.java,
        Intent(app, CommitActivity::class.java).putExtra(CommitActivity.ENTITY_TYPE, 1).putExtra(CommitActivity.ENTITY_ID, id)).setup().get()

    private fun list(): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra("k_override_identifier", "attendance")).setup().get()

    /**
     * Each expected string must equal a whole text in the tree, since this checks list membership
     * rather than substrings.
     */
    private fun MainActivity.shows(vararg expected: String) =
        waitFor("not shown: ${expected.toList()} in ${texts(window.decorView)}") { expected.all { it in texts(window.decorView) } }

    /**
     * Observes the planner's attendances and returns the value delivered after idling, or an empty
     * list if nothing was delivered yet.
     */
    private fun stored() = app.attendanceRepository.observeAttendances("att").let { live ->
        var list: List<app.planner.storage.Attendance>? = null
        live.observeForever { list = it }
        idle()
        list.orEmpty()
    }

    private fun plannerSelected() {
        runBlocking {
            app.plannerRepository.savePlanner(Planner("att", "School", LocalDateTime.now()))
            app.plannerRepository.setSelectedPlannerId("att")
        }
        // The planners the app reads once its main screen observes them.
        app.plannerRepository.getPlannersLiveData().observeForever { }
        idle()
    }

    @Test
    fun entriesFromTheFormAreListedAndCountAgainstTheLimits() {
        plannerSelected()
        // The first entry through the Attendance screen's add button.
        val screen = list()
        screen.findViewById<View>(R.id.addButton).performClick()
        // The add button starts CommitActivity; that form is built from the started intent, so it
        // gets whatever extras the screen put in it.
        enter("Absence", excused = true, remarks = "Flu", Robolectric.buildActivity(CommitActivity::class.java, shadowOf(app).nextStartedActivity).setup().get())
        enter("Delay", excused = false, remarks = null)
        // single throws unless exactly one stored entry is an absence.
        val absence = stored().single { it.category == AttendanceCategory.ABSENT }
        // The absence is excused, keeps its note, and is stored at second 0 of its date, midnight.
        assertEquals(listOf(true, "Flu", 0), listOf(absence.excused, absence.remarks, absence.datetime.toLocalTime().toSecondOfDay()))

        // Each category counts one entry against a limit of 14 before any limit is set.
        screen.shows("Absence", "Delay", "Flu", "Absences: 1 of 14", "Delays and early exits: 1 of 14")
        // The limits, set from the header
        screen.findViewById<View>(R.id.absenceHeader).performClick()
        val limits = ShadowDialog.getLatestDialog() as MaterialDialog
        // Setting the absence limit to 3 changes only that header, to "1 of 3".
        limits.findViewById<EditText>(R.id.etAbsences).setText("3")
        limits.getActionButton(WhichButton.POSITIVE).performClick()
        screen.shows("Absences: 1 of 3")
    }

    @Test
    fun anEntryIsEditedFromTheListAndDeletedByALongPress() {
        plannerSelected()
        enter("Delay", excused = false, remarks = "Bus")
        val screen = list()
        screen.shows("Delay")
        screen.findViewById<View>(R.id.recyclerView).clickText("Delay")
        // Clicking the row starts the editor, which is built from that started intent.
        val opened = shadowOf(screen).nextStartedActivity
        val editor = Robolectric.buildActivity(CommitActivity::class.java, opened).setup().get()
        // The test waits until the stored remark has loaded, so the changes below are not
        // overwritten by the loading.
        waitFor("entry not loaded") { "Bus" in texts(editor.window.decorView) }
        enter("Early exit", excused = true, remarks = null, activity = editor)
        // The edit replaces the entry rather than adding one: one row remains, now LEFT_EARLY and
        // excused.
        assertEquals(listOf(AttendanceCategory.LEFT_EARLY to true), stored().map { it.category to it.excused })
        // An early exit counts under delays and early exits, and no absences remain.
        screen.shows("Early exit", "Absences: 0 of 14", "Delays and early exits: 1 of 14")

        clickables(screen.findViewById(R.id.recyclerView)).first { "Early exit" in texts(it) }.performLongClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // Deletion is checked in storage first, then in the header count.
        waitFor("not deleted") { stored().isEmpty() }
        screen.shows("Delays and early exits: 0 of 14")
    }
}
