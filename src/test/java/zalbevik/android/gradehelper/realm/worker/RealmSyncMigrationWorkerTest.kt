package zalbevik.android.gradehelper.realm.worker

import android.os.Looper
import com.google.firebase.Firebase
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import androidx.appcompat.app.AppCompatActivity
import app.settings.CloudSyncPreferenceFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class RealmSyncMigrationWorkerTest {

    @Test
    fun uploadFromCloudSyncSettingsCopiesALocalPlannerWithItsSubjectsToTheSignedInUsersCloudStore() {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        val planner = Planner("p1", "School", LocalDateTime.of(2026, 9, 1, 8, 0))
        runBlocking {
            app.plannerRepository.savePlanner(planner)
            app.subjectRepository.saveSubject(Subject("s1", planner, null, null, null, "Maths", 7, "B2", null, null))
        }
        Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential("ann", null))
        val uid = Firebase.auth.currentUser!!.uid

        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val settings = CloudSyncPreferenceFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, settings).commitNow()
        settings.runSyncMigration()
        settings.childFragmentManager.executePendingTransactions()
        assertNotNull(settings.childFragmentManager.findFragmentByTag("migration"))

        val plannerDoc = Firebase.firestore.collection("syncedPlanners").document("p1")
        var subjects = emptyList<DocumentSnapshot>()
        repeat(100) {
            subjects = plannerDoc.collection("subjects").get().result.documents
            if (subjects.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        }
        assertEquals("Maths", subjects.single().getString("name"))
        val copied = Firebase.firestore.collection("syncedPlanners").get().result.documents.single()
        assertEquals("School", copied.getString("name"))
        assertEquals("owner", copied.get("roles.$uid.role"))
    }
}
