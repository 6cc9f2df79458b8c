/*
 * Checks planner and subject sync with Firestore under Robolectric. With the sync preference on
 * and a user signed in, saved planners and subjects reach the cloud and are mirrored into the
 * default Realm, and so are planners written elsewhere. With sync off, a saved planner stays
 * local. awaitUntil polls the main looper because the mirror updates later. Signing out after each
 * test keeps the process-wide FirebaseAuth user from carrying into the next test.
 */
package app.repository

import android.os.Looper
import androidx.startup.InitializationProvider
import app.planner.storage.plannerDao
import app.planner.storage.subjectDao
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import io.realm.Realm
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import settings.AppSettings
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.data.firestore.model.FirestorePlanner
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {

    private val app = RuntimeEnvironment.getApplication() as MyApplication

    /** Runs the main looper until [done] holds; the Realm mirror waits a second for snapshots to settle. */
    private fun awaitUntil(done: () -> Boolean) {
        // Polling stops five seconds from now. Each round idles the looper and then sleeps 50 ms.
        // done is checked once more at the end, so a success in the last round still passes, and
        // only a false result fails the test.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(done())
    }

    /**
     * Reads the names of all planners stored in the default Realm, which is where mirrored
     * planners land.
     */
    private fun mirroredNames() = runBlocking { Realm.getDefaultInstance().plannerDao().getAllPlanners().map { it.name } }

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    @Test
    fun withSyncOnPlannersGoToTheCloudAndCloudPlannersAreMirroredLocally() {
        AppSettings.getPreferences(app).edit().putBoolean("pref_sync_enabled", true).commit()
        // Reading result directly needs the sign-in task to be complete by now. Task.getResult
        // throws otherwise.
        val uid = FirebaseAuth.getInstance()
            .signInWithCredential(GoogleAuthProvider.getCredential("pupil@example.com", null)).result.user!!.uid
        // As on a device, the startup provider runs before the first screen; the app's start then starts the
        // repositories' remote listeners.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val repository = app.plannerRepository
        // Waits for syncState to report true, so the planner below is saved while sync is active.
        awaitUntil { repository.syncState.value }

        // savePlanner returns the stored id, and the cloud document is looked up under that id
        // rather than "local".
        val id = runBlocking { repository.savePlanner(Planner("local", "Year 10", LocalDateTime.now())) } as String
        val cloud = FirebaseFirestore.getInstance().collection("syncedPlanners")
        assertEquals("Year 10", cloud.get().result.documents.single { it.id == id }.getString("name"))
        awaitUntil { "Year 10" in mirroredNames() }

        // A subject of the selected planner goes to its cloud collection and is mirrored back.
        repository.setSelectedPlannerId(id)
        // The subjects refer to the saved planner by its id and name only.
        val planner = Planner(id, "Year 10", null)
        runBlocking { app.subjectRepository.saveSubject(Subject("s1", planner, null, null, null, "Maths", 0, null, null, null)) }
        // Each check opens the default Realm again and reads all subjects, so a mirror write made
        // since the last round is seen.
        awaitUntil { runBlocking { Realm.getDefaultInstance().subjectDao().getAll() }.any { it.name == "Maths" } }
        // A later subject is mirrored too, beside the one already stored.
        runBlocking { app.subjectRepository.saveSubject(Subject("s2", planner, null, null, null, "Physics", 0, null, null, null)) }
        awaitUntil { runBlocking { Realm.getDefaultInstance().subjectDao().getAll() }.any { it.name == "Physics" } }

        // A planner written by another device of the same user reaches this one.
        val other = FirestorePlanner(Planner("x", "Year 11", LocalDateTime.now()), mapOf(uid to mapOf("role" to "owner")))
        // The document id was never created on this device, and its members map makes the
        // signed-in uid the owner, as a planner from the same user would.
        cloud.document("fromTablet").set(other.data)
        awaitUntil { "Year 11" in mirroredNames() }
    }

    @Test
    fun withSyncOffPlannersStayLocal() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        runBlocking { app.plannerRepository.savePlanner(Planner("p1", "Local only", LocalDateTime.now())) }
        // The filter ignores any other planners in the default Realm and checks that this one is
        // there.
        assertEquals(listOf("Local only"), mirroredNames().filter { it == "Local only" })
        // none also holds when the collection is empty, so this checks only that the planner never
        // reached the cloud.
        assertTrue(FirebaseFirestore.getInstance().collection("syncedPlanners").get().result.documents.none { it.getString("name") == "Local only" })
    }
}
