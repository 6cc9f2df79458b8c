/*
 * Robolectric tests for shared timetables that switch accounts on one Firebase instance to play
 * both the owner and the invitee. The owner creates a shared timetable, writes a lesson straight
 * into Firestore and gets an invitation link from the create sheet's share intent. The invitee
 * opens that link as a view intent to MainActivity and acts in the handle-invitation sheet. The
 * checks read the collaborative repository's live timetables and lessons, polling with waitFor
 * until each expected change shows up. Compose sheets are read and clicked through their semantics
 * trees with the extension helpers at the end of the class.
 */
package app.collaborative

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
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
import app.timetable.SettingsBottomSheetFragment
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLesson
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class InvitationSheetsTest {

    /**
     * A getter, so the application is read again on each access.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication

    /**
     * Up to 200 rounds of running due main-looper tasks, checking, then sleeping 10 ms. The looper
     * clock is not advanced, so only work already due runs.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Signs [account] in with a Google ID token that names its email. */
    private fun signIn(account: String) {
        // Base64url without padding of a JSON object whose sub and email claims are both the
        // account.
        val claims = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("""{"sub":"$account","email":"$account"}""".toByteArray())
        // The claims go in the middle of three dot-separated parts; no access token is passed.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("h.$claims.s", null))
        // Lets main-thread listeners see the account change before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** As the signed-in owner: a shared timetable [name] with the lesson [lesson]; its id. */
    private fun shareTimetable(name: String, lesson: String): String = runBlocking {
        val timetable = Timetable(
            "local", null, name, 0, Timetable.DurationUnit.HOUR, 8, LocalDateTime.now(), Timetable.Type.WEEKLY,
            null, null, 1, LocalDate.now(), 0, emptyMap(), 6, LocalDate.now(), listOf(1, 2, 3, 4, 5)
        )
        // The double bang fails the test if the insert returns no id.
        val id = app.collaborativeRepository.insertTimetable(CollaborativeTimetable(timetable))!!
        // The lesson needs the shared timetable object, so this waits until the repository's live
        // list carries it.
        waitFor { app.collaborativeRepository.timetables.value.orEmpty().any { it.id == id } }
        val shared = app.collaborativeRepository.timetables.value!!.single { it.id == id }
        val collaborativeLesson = CollaborativeLesson(Lesson(lesson, shared, null, lesson, null, null, null, null, null, null))
        // Written straight into the timetable's lessons subcollection, keyed by the lesson's id,
        // rather than through the repository.
        FirebaseFirestore.getInstance().collection("collaborativeTimetables").document(id)
            .collection("collaborativeLessons").document(collaborativeLesson.id).set(collaborativeLesson.toMap())
        id
    }

    /** The owner's invitation link, as the create sheet hands it to WhatsApp. */
    private fun createInvitationLink(timetableId: String): String {
        // Each link comes from a fresh MainActivity that hosts the create sheet.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sheet = CollaborativeTimetableCreateInvitationBottomSheetFragment()
        // The invitation request for the timetable is started before the sheet is shown.
        sheet.launchInvitationRequest(timetableId)
        sheet.show(activity.supportFragmentManager, null)
        waitFor { sheet.view != null }
        sheet.requireView().click("WhatsApp")
        var sent: Intent? = null
        // Polls for the started intent and keeps it; reading nextStartedActivity consumes it.
        waitFor { shadowOf(app).nextStartedActivity?.also { sent = it } != null }
        assertEquals("com.whatsapp", sent!!.`package`)
        // The whole shared text is returned and later parsed as a URI, so it must be the link
        // alone.
        return sent!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /** The invitee opens [link] in the app: the handle-invitation sheet that MainActivity shows. */
    private fun openLink(link: String): View {
        // A view intent aimed explicitly at MainActivity, as opening the link would deliver it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // single fails unless MainActivity shows exactly one handle-invitation sheet among its
        // top-level fragments.
        val sheet = activity.supportFragmentManager.fragments
            .filterIsInstance<CollaborativeTimetableHandleInvitationBottomSheetFragment>().single()
        waitFor { sheet.view != null }
        return sheet.requireView()
    }

    @Test
    fun anInviteeAcceptsTheLinkAndSeesTheSharedLessons() {
        signIn("owner@school.test")
        val id = shareTimetable("Class 4A", "History")
        val link = createInvitationLink(id)

        signIn("pupil@school.test")
        val sheet = openLink(link)
        waitFor { sheet.texts().any { "Class 4A" in it } }
        // The sheet names the inviting account and the timetable.
        assertEquals("owner@school.test invited you to the timetable Class 4A.", sheet.texts().single { "Class 4A" in it })
        sheet.click("Accept")

        // Accepting adds the timetable to the invitee's live list.
        waitFor { app.collaborativeRepository.timetables.value.orEmpty().any { it.id == id } }
        // The lesson written straight to Firestore reaches the invitee through the shared
        // timetable.
        waitFor { app.collaborativeRepository.lessonsWithOccurrences.value.any { it.name == "History" } }
    }

    @Test
    fun aDeclinedOrExpiredInvitationIsRefused() {
        signIn("teacher@school.test")
        val id = shareTimetable("Chemistry", "Lab")
        // Two separate invitations for the same timetable: one to decline, one to expire.
        val declined = createInvitationLink(id)
        val expired = createInvitationLink(id)
        // The invitation document is keyed by the link's last path segment; setting expiresAt one
        // millisecond in the past expires it.
        FirebaseFirestore.getInstance().collection("collaborativeTimetableInvitations")
            .document(Uri.parse(expired).lastPathSegment!!)
            .update(mapOf("expiresAt" to System.currentTimeMillis() - 1))

        signIn("student@school.test")
        val declining = openLink(declined)
        waitFor { declining.texts().contains("Decline") }
        declining.click("Decline")
        // Declining asks for confirmation in a dialog.
        val confirmDecline = ShadowDialog.getLatestDialog() as MaterialDialog
        confirmDecline.getActionButton(WhichButton.POSITIVE).performClick()
        // Declined, the sheet and its confirmation close
        waitFor { !declining.isAttachedToWindow }
        assertFalse(confirmDecline.isShowing)

        // Reopening either link shows the refusal text and no Accept button.
        for (link in listOf(declined, expired)) {
            val sheet = openLink(link)
            waitFor { sheet.texts().any { "no longer valid" in it } }
            assertTrue("Accept" !in sheet.texts())
        }
        // Neither link let the invitee join.
        assertTrue(app.collaborativeRepository.timetables.value.orEmpty().none { it.id == id })
    }

    @Test
    fun aSharedTimetableAddedInTheTimetableSettingsSheetIsJoinedThenTheOwnerRemovesTheMember() {
        signIn("owner@school.test")
        runBlocking {
            app.plannerRepository.savePlanner(Planner("p5", "School", LocalDateTime.now()))
            app.plannerRepository.setSelectedPlannerId("p5")
        }
        // Keeps the planners LiveData active so the selected planner can be read.
        app.plannerRepository.getPlannersLiveData().observeForever { }
        // Waits until the selected planner is readable before MainActivity starts.
        waitFor { runBlocking { app.plannerRepository.getSelectedPlanner() } != null }
        // Timetable, its settings sheet, "Add shared timetable", then the setup sheet's Next
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.KEY_OVERRIDE_IDENTIFIER, "timetable")).setup().get()
        main.findViewById<View>(R.id.btnTimetableSettings).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The settings sheet is a child of the single top-level fragment.
        val settings = main.supportFragmentManager.fragments.single().childFragmentManager.fragments.filterIsInstance<SettingsBottomSheetFragment>().single()
        waitFor { settings.view != null && "Add shared timetable" in settings.requireView().texts() }
        // Snapshot of the ids taken before the setup sheet creates a new timetable.
        val before = app.collaborativeRepository.timetables.value.orEmpty().map { it.id }.toSet()
        settings.requireView().click("Add shared timetable")
        shadowOf(Looper.getMainLooper()).idle()
        val setup = settings.childFragmentManager.fragments.filterIsInstance<TimetableSetupBottomSheet>().single()
        waitFor { setup.view != null }
        setup.requireView().findViewById<View>(R.id.nextButton).performClick()
        // The shared timetables of this class's other tests stay in the process: the new one is the one not there before
        fun created() = app.collaborativeRepository.timetables.value.orEmpty().map { it.id } - before
        waitFor { created().isNotEmpty() }
        val id = created().single()
        // The new shared timetable becomes the selected one.
        assertEquals(id, app.timetableRepository.getSelectedTimetableId())
        val link = createInvitationLink(id)
        signIn("pupil@school.test")
        val invitation = openLink(link)
        waitFor { invitation.texts().contains("Accept") }
        invitation.click("Accept")
        waitFor { app.collaborativeRepository.timetables.value.orEmpty().any { it.id == id } }

        signIn("owner@school.test")
        // The owner opens the editor for this timetable, where its members are listed.
        val editor = Robolectric.buildActivity(CommitActivity::class.java,
            Intent(app, CommitActivity::class.java).putExtra("entity_type", 8).putExtra("entity_id", id)).setup().get()
        val members = editor.findViewById<View>(R.id.composeCommit)
        // The member's row carries the delete button, the only control without a text (the invite row has one)
        fun deleteButton() = members.nodes().singleOrNull { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null && node.config.getOrNull(SemanticsProperties.Text) == null
        }
        // Waits for both the member's email and its delete button.
        waitFor { deleteButton() != null && members.texts().contains("pupil@school.test") }
        deleteButton()!!.config[SemanticsActions.OnClick].action!!.invoke()
        val confirmRemove = ShadowDialog.getLatestDialog() as MaterialDialog
        confirmRemove.getActionButton(WhichButton.POSITIVE).performClick()
        // The delete button disappears once the member is removed.
        waitFor { deleteButton() == null }
        assertFalse(confirmRemove.isShowing)

        signIn("pupil@school.test")
        // The removed member's live list drops the timetable.
        waitFor { app.collaborativeRepository.timetables.value.orEmpty().none { it.id == id } }
    }

    @Test
    fun aSharedSubjectIsAddedThroughTheLessonEditorsSubjectPicker() {
        signIn("owner@school.test")
        val id = shareTimetable("Class 6D", "Music")
        runBlocking {
            app.plannerRepository.savePlanner(Planner("p6", "School", LocalDateTime.now()))
            app.plannerRepository.setSelectedPlannerId("p6")
        }
        app.plannerRepository.getPlannersLiveData().observeForever { }
        // Lessons created in the editor go to the shared timetable.
        app.timetableRepository.setSelectedTimetableId(id)
        val editor = Robolectric.buildActivity(CommitActivity::class.java,
            Intent(app, CommitActivity::class.java).putExtra("entity_type", 3)
                .putExtra("start_time_in_minutes", 600L).putExtra("end_time_in_minutes", 660L)).setup().get()
        val form = editor.supportFragmentManager.findFragmentById(R.id.container)!!
        // performClick does nothing before a listener is set, so this waits for one.
        waitFor { editor.findViewById<View>(R.id.btSubject).hasOnClickListeners() }
        editor.findViewById<View>(R.id.btSubject).performClick()
        // A dialog fragment draws in its own window, so the picker is read from its dialog's decor
        // view.
        fun picker() = form.childFragmentManager.fragments.filterIsInstance<NortaRiaBottomSheetDialogFragment>().singleOrNull()?.dialog?.window?.decorView
        waitFor { picker()?.texts()?.contains("Shared subjects") == true }
        picker()!!.click("Shared subjects")
        picker()!!.click("Add subject")
        fun subjectForm() = form.childFragmentManager.fragments.filterIsInstance<SubjectCommitDialogFragment>().singleOrNull()?.view
        waitFor { subjectForm()?.texts()?.contains("Save") == true }
        // The first node that accepts SetText is the name field.
        subjectForm()!!.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Choir"))
        subjectForm()!!.click("Save")
        // The new subject is stored in the shared timetable's subjects map.
        waitFor { app.collaborativeRepository.timetables.value.orEmpty().single { it.id == id }.subjects.values.any { it.name == "Choir" } }
        // Picked at once, the new subject is the lesson's, and the lesson saves
        waitFor { picker()?.texts()?.contains("Choir") == true }
        picker()!!.click("Choir")
        // Picking the subject fills the lesson form's subject field.
        waitFor { editor.findViewById<TextView>(R.id.tvSubject).text.toString() == "Choir" }
        editor.findViewById<View>(R.id.btnCommit).performClick()
        waitFor { editor.isFinishing }
    }

    // The sheets are Compose views: read and click them through their semantics
    private fun View.composeRoots(): List<RootForTest> = when (this) {
        is RootForTest -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).composeRoots() }
        else -> emptyList()
    }

    /**
     * Pre-order list of a node and all its descendants.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /**
     * All nodes under every Compose root in this view.
     */
    private fun View.nodes() = composeRoots().flatMap { it.semanticsOwner.rootSemanticsNode.all() }

    /**
     * A node with several text parts adds one entry per part.
     */
    private fun View.texts() = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    }

    /**
     * Needs a node that has both the exact text and a click action; first throws if there is none.
     */
    private fun View.click(text: String) {
        nodes().first { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } &&
                node.config.getOrNull(SemanticsActions.OnClick) != null
        }.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
