/*
 * Runs the move of local data to the cloud end to end under Robolectric. With sync off, it enters
 * a planner and its lesson, subject, term, homework, grade and attendance through the app's
 * repositories, signs into Firebase Auth and starts the migration from
 * CloudSyncPreferenceFragment. Once the copy appears in Firestore under syncedPlanners with the
 * signed-in user as owner, it turns sync on and starts the startup initializers and MainActivity.
 * It then polls each repository until that repository reads its entry back.
 */
package zalbevik.android.gradehelper.realm.worker

import android.os.Looper
import androidx.startup.InitializationProvider
import app.planner.storage.Attendance
import app.planner.storage.Grade
import com.google.firebase.Firebase
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import androidx.appcompat.app.AppCompatActivity
import app.settings.CloudSyncPreferenceFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import settings.AppSettings
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.widgets.enterLesson
import java.time.LocalDate
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class RealmSyncMigrationWorkerTest {

    /**
     * Polls up to 100 times, idling the main looper and sleeping 50 ms between checks, about five
     * seconds of real time; the final assertTrue fails the test if the condition never held.
     */
    private fun awaitUntil(done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(done())
    }

    @Test
    fun uploadFromCloudSyncSettingsCopiesAllOfALocalPlannerWhichSyncThenShows() {
        // The test application is MyApplication, which holds the repositories written to below.
        val app = RuntimeEnvironment.getApplication() as MyApplication
        // Entered with sync off: a planner (p1) with a timetable and a lesson, a subject, a term, a homework, a
        // grade and an attendance entry
        enterLesson(app, "l1", "History")
        val planner = Planner("p1", "School", LocalDateTime.of(2026, 9, 1, 8, 0))
        val subject = Subject("s1", planner, null, null, null, "Maths", 7, "B2", null, null)
        val term = Term(1L, planner, "Autumn", null, null)
        runBlocking {
            app.subjectRepository.saveSubject(subject)
            app.termRepository.saveTermsForPlanner("p1", listOf(term))
            app.eventRepository.createEvent(Homework("h1", planner, subject, "Leaf collection", LocalDate.now(), null, false, null, null, null, null, null))
            app.gradeRepository.insertGradeRemoteOrLocal(Grade("g1", planner, subject, term, 8.0, 100.0, null, null, LocalDate.now(), null))
            app.attendanceRepository.insertAttendance(Attendance("a1", planner, Attendance.AttendanceCategory.TARDY, LocalDateTime.now(), false, null))
        }
        // The returned task is not awaited; the !! on the next line needs the current user to be
        // set as soon as this call returns.
        Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential("ann", null))
        val uid = Firebase.auth.currentUser!!.uid

        // A plain AppCompatActivity hosts the settings fragment; MainActivity is started only
        // after sync is turned on.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val settings = CloudSyncPreferenceFragment()
        // commitNow attaches the fragment synchronously, so runSyncMigration runs on an added
        // fragment that has a child fragment manager.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, settings).commitNow()
        settings.runSyncMigration()
        // Runs the child transaction that runSyncMigration queued, so the lookup by the
        // "migration" tag can see the fragment.
        settings.childFragmentManager.executePendingTransactions()
        assertNotNull(settings.childFragmentManager.findFragmentByTag("migration"))

        val plannerDoc = Firebase.firestore.collection("syncedPlanners").document("p1")
        // The wait ends once at least one lesson occurrence is stored under the copied planner's
        // document.
        awaitUntil { plannerDoc.collection("lessonOccurrences").get().result.documents.isNotEmpty() }
        // single() fails unless exactly one planner was copied; the task's result is read
        // directly, without waiting on it.
        val copied = Firebase.firestore.collection("syncedPlanners").get().result.documents.single()
        assertEquals("School", copied.getString("name"))
        // Firestore reads the dotted name as a path into the roles map, which is keyed by the
        // signed-in user's uid.
        assertEquals("owner", copied.get("roles.$uid.role"))

        // With sync on, the repositories read the cloud: each entry is there again
        AppSettings.getPreferences(app).edit().putBoolean("pref_sync_enabled", true).commit()
        // Creating androidx.startup's InitializationProvider under the app's authority runs the
        // initializers the manifest declares, as an app start would.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The planner repository must report a true sync state before the per-type checks begin.
        awaitUntil { app.plannerRepository.syncState.value }
        awaitUntil { app.lessonRepository.getLessonsBySource(null).any { it.name == "History" && it.occurrences?.size == 1 } }
        awaitUntil { app.subjectRepository.subjectsFlowState.value.map { it.name } == listOf("Maths") }
        awaitUntil { app.termRepository.getTermsForPlanner("p1").map { it.name } == listOf("Autumn") }
        awaitUntil { app.eventRepository.getEventsSnapshot(null).any { (it as? Homework)?.title == "Leaf collection" } }
        awaitUntil { app.gradeRepository.getGradesFrom(null).any { it.value == 8.0 && it.subject?.name == "Maths" } }
        awaitUntil { app.attendanceRepository.findAttendance("p1", "a1")?.category == Attendance.AttendanceCategory.TARDY }
    }
}
