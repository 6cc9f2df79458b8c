/*
 * Robolectric tests that seed reminders into a planner, open the agenda in MainActivity and drive
 * each row's actions sheet. They check both the stored event and the visible rows. act climbs from
 * a row's title to the ancestor that holds the action button, opens the sheet and taps an action
 * by its label. The first test covers done, sharing through a chooser intent, archiving and a
 * confirmed delete. The second adds and removes a link in the attachments sheet after getting past
 * the sign-in and premium gates.
 */
package agenda

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import app.planner.viewmodel.MetadataBottomSheetDialogFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.firebase.Firebase
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import com.revenuecat.purchases.Purchases
import kotlinx.coroutines.runBlocking
import options.OptionsDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import premium.PremiumDialog
import sheets.EventActionsBottomSheet
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Exam
import zalbevik.android.gradehelper.realm.Metadata
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Reminder
import zalbevik.android.gradehelper.settings.AccountActivity
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

/** The actions sheet of an agenda row: done, share, archive, delete, and the attachments sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EventActionsTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    /**
     * Reused for the exam added later, so it lands in the same planner the agenda shows.
     */
    private val planner = Planner("actions", "School", LocalDateTime.now())

    /**
     * Five rounds of 100 ms of looper time, each followed by a short real sleep.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }

    /**
     * Up to 40 checks with an idle between each; it fails with only the given label.
     */
    private fun waitUntil(what: String, check: () -> Boolean) {
        repeat(40) { if (check()) return; idle() }
        throw AssertionError(what)
    }

    /**
     * Depth-first: only a visible TextView with the exact text matches. Groups are searched even
     * when hidden, but nothing under them can match, since isShown also checks ancestors.
     */
    private fun viewWithText(v: View, text: String): View? = if (v.isShown && v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { viewWithText(g.getChildAt(it), text) } }

    /**
     * The tests pass titles here, since openAgenda gives each seeded reminder its title as both
     * its first and third arguments.
     */
    private fun stored(id: String): Event? = runBlocking { app.eventRepository.getEvent("actions", id) }

    private fun openAgenda(vararg titles: String): MainActivity {
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            app.plannerRepository.setSelectedPlannerId("actions")
            // One reminder per title, all dated today.
            titles.forEach { app.eventRepository.createEvent(Reminder(it, planner, it, LocalDate.now(), null, null, 0xFF3366CC.toInt(), false, LocalDateTime.now(), null, null, null)) }
        }
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("k_override_identifier", "agenda")).setup().get()
        waitUntil("agenda shows no events") { titles.all { viewWithText(main.window.decorView, it) != null } }
        return main
    }

    /** The row's action button, then [action] in the actions sheet. */
    private fun act(main: MainActivity, title: String, action: String) {
        // findViewById also searches descendants, so the first ancestor whose subtree holds an
        // actionView is the row. A missing title leaves the sequence empty, and firstNotNullOf
        // then throws.
        generateSequence(viewWithText(main.window.decorView, title)) { it.parent as? View }
            .firstNotNullOf { it.findViewById<View>(R.id.actionView) }.performClick()
        idle()
        // The actions sheet sits on the activity's fragment manager, found by its class's simple
        // name.
        val sheet = main.supportFragmentManager.findFragmentByTag(EventActionsBottomSheet::class.simpleName)!!
        // Fails if the action label is not visible in the sheet.
        viewWithText(sheet.requireView(), action)!!.performClick()
        idle()
    }

    @Test
    fun doneShareArchiveAndDeleteThroughTheActionsSheet() {
        val main = openAgenda("Lab report", "Field trip")
        act(main, "Lab report", "Mark as done")
        // Read from the repository, not the screen.
        waitUntil("not done") { stored("Lab report")!!.isDone }

        act(main, "Lab report", "Share")
        // Share starts a chooser; the shared text is on the wrapped intent in EXTRA_INTENT.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertTrue((chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!).contains("Lab report"))

        // An exam is shared under the exam label.
        runBlocking { app.eventRepository.createEvent(Exam("Finals", planner, null, "Finals", LocalDate.now(), null, null, null, false, null, null, null, null, null)) }
        // Added after the agenda is open, so this also checks that the agenda picks up new events
        // by itself.
        waitUntil("agenda shows no exam") { viewWithText(main.window.decorView, "Finals") != null }
        act(main, "Finals", "Share")
        @Suppress("DEPRECATION")
        val examText = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text itself is the failure message.
        assertTrue(examText, examText.startsWith("Exam - "))

        // Archived events leave the agenda (archived ones are hidden by default).
        act(main, "Lab report", "Archive")
        // Both the stored flag and the row's removal from the screen must hold.
        waitUntil("not archived") { stored("Lab report")!!.isArchived && viewWithText(main.window.decorView, "Lab report") == null }

        // Delete asks first.
        act(main, "Field trip", "Delete")
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // A deleted event reads back as null.
        waitUntil("not deleted") { stored("Field trip") == null && viewWithText(main.window.decorView, "Field trip") == null }
    }

    @Test
    fun linkAttachmentAddedAndRemovedInTheAttachmentsSheet() {
        val main = openAgenda("Lab report")
        act(main, "Lab report", "Attachments")
        // Unlike the actions sheet, the attachments sheet is a child of the agenda fragment.
        val agenda = main.supportFragmentManager.findFragmentById(R.id.container)!!
        val sheet = agenda.childFragmentManager.findFragmentByTag(MetadataBottomSheetDialogFragment::class.simpleName) as MetadataBottomSheetDialogFragment
        fun tapLink() {
            // The bottom bar is a ComposeView whose first child is the Compose root.
            val bar = sheet.requireView().findViewById<ComposeView>(R.id.bottomBar).getChildAt(0) as ViewRootForTest
            bar.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
                .first { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == "Link" } }
                .config[SemanticsActions.OnClick].action!!.invoke()
            idle()
        }
        // Links are premium: the unpaid plan gets no link dialog. Signed out, the prompt asks to sign in;
        // signed in through it, the paywall shows what is missing.
        tapLink()
        // The first tap, while signed out, opens no link dialog, only a prompt.
        assertNull(sheet.childFragmentManager.findFragmentByTag(OptionsDialogFragment::class.simpleName))
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // The prompt's positive button starts AccountActivity.
        assertEquals(AccountActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Signs in directly, so the second tap skips the prompt and shows the paywall.
        Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential("pupil@example.com", null))
        tapLink()
        assertNull(sheet.childFragmentManager.findFragmentByTag(OptionsDialogFragment::class.simpleName))
        assertTrue(main.supportFragmentManager.findFragmentByTag(PremiumDialog::class.simpleName) is PremiumDialog)

        Purchases.sharedInstance.grantEntitlement("premium")
        // With the entitlement granted, the third tap opens the link dialog in the sheet's child
        // fragment manager.
        tapLink()
        val dialog = sheet.childFragmentManager.findFragmentByTag(OptionsDialogFragment::class.simpleName)!!
        dialog.requireView().findViewById<EditText>(R.id.urlInput).setText("https://example.com/lab")
        dialog.requireView().findViewById<View>(R.id.btnSubmit).performClick()
        // Exactly one stored URL entry with the entered address.
        waitUntil("link not saved") { stored("Lab report")!!.metadata == listOf(Metadata(Metadata.MetadataType.URL, "https://example.com/lab")) }
        // One row in the list, so the link is not listed twice.
        waitUntil("link not listed once") {
            val list = sheet.requireView().findViewById<ViewGroup>(R.id.list)
            list.childCount == 1 && viewWithText(list, "https://example.com/lab") != null
        }

        // The delete button on the only row asks for confirmation first.
        sheet.requireView().findViewById<ViewGroup>(R.id.list).getChildAt(0).findViewById<View>(R.id.delete).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // Stored metadata may come back as null or as an empty list once the link is gone.
        waitUntil("link not removed") { stored("Lab report")!!.metadata.isNullOrEmpty() && sheet.requireView().findViewById<ViewGroup>(R.id.list).childCount == 0 }
    }
}
