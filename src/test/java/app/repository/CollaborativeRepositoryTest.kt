/*
 * Exercises CollaborativeRepository against Firestore while signIn switches between users. An
 * owner shares a timetable with one lesson and issues invitation tokens. Another user fetches,
 * accepts or declines them, or is refused. The repository's timetables and lessonsWithOccurrences
 * values show what the current user can see. A single repository object serves across sign-ins, so
 * those values must follow whoever is signed in. The Unconfined scope resumes coroutines on
 * whatever thread resumes them, and idle drains main-looper work between steps.
 */
package app.repository

import android.os.Looper
import api.errors.ApiError
import api.model.Invitation
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLesson
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.Timetable
import java.time.LocalDate
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class CollaborativeRepositoryTest {

    private val auth = FirebaseAuth.getInstance()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun signIn(account: String): String {
        // The sign-in task is not awaited. Idling the looper lets it finish, and !! fails the test
        // if uid is still null.
        auth.signInWithCredential(GoogleAuthProvider.getCredential(account, null))
        idle()
        return auth.uid!!
    }

    /** As the owner: a new shared timetable named [name], with one lesson "Maths". */
    private suspend fun CollaborativeRepository.shareTimetable(name: String): String {
        val timetable = Timetable(
            "local", null, name, 0, Timetable.DurationUnit.HOUR, 8, LocalDateTime.now(), Timetable.Type.WEEKLY,
            null, null, 1, LocalDate.now(), 0, emptyMap(), 0, LocalDate.now(), listOf(1, 2, 3, 4, 5)
        )
        // insertTimetable returns the shared timetable's id, or null, which !! turns into a
        // failure. That id, not "local", keys every lookup below.
        val id = insertTimetable(CollaborativeTimetable(timetable))!!
        idle()
        // After idling, the repository's timetables value holds the new timetable. single fails if
        // it is missing or repeated.
        val shared = timetables.value!!.single { it.id == id }
        val lesson = CollaborativeLesson(Lesson("maths", shared, null, "Maths", null, null, null, null, null, null))
        // The lesson is written into the timetable's collaborativeLessons subcollection under the
        // lesson's own id.
        FirebaseFirestore.getInstance().collection("collaborativeTimetables").document(id)
            .collection("collaborativeLessons").document(lesson.id).set(lesson.toMap())
        idle()
        return id
    }

    @Test
    fun anInvitedUserJoinsSeesTheLessonsAndIsRemovedByTheOwner() = runBlocking {
        val repository = CollaborativeRepository(CoroutineScope(Dispatchers.Unconfined))
        val ownerUid = signIn("owner@example.com")
        val id = repository.shareTimetable("Class 3B")
        // The token is all the second user gets, and it drives every invitation call that follows.
        val token = repository.createInvitation(id)!!

        val memberUid = signIn("member@example.com")
        val invitation = repository.fetchInvitation(token).invitation!!
        assertEquals(Invitation.Status.PENDING, invitation.status)
        assertEquals("Class 3B", invitation.timetableName)
        // acceptInvitation returns null on success and an ApiError code on refusal, as the
        // assertions in this file expect.
        assertNull(repository.acceptInvitation(token))
        idle()
        assertEquals(listOf(id), repository.timetables.value!!.map { it.id })
        assertEquals(listOf("Maths"), repository.lessonsWithOccurrences.value.map { it.name })
        // Only the owner manages members
        assertEquals(ApiError.ERROR_ILLEGAL_ROLE, repository.deleteMember(id, ownerUid))

        signIn("owner@example.com")
        // Comparing uid sets ignores the order in which members come back.
        assertEquals(setOf(ownerUid, memberUid), repository.fetchMembers(id, listOf(ownerUid, memberUid)).map { it.uid }.toSet())
        assertNull(repository.deleteMember(id, memberUid))

        signIn("member@example.com")
        // After the removal, the member's view of both the timetable and its lessons is empty.
        assertEquals(emptyList<String>(), repository.timetables.value!!.map { it.id })
        assertEquals(emptyList<String>(), repository.lessonsWithOccurrences.value.map { it.name })
    }

    @Test
    fun declinedAndExpiredInvitationsAreRefused() = runBlocking {
        val repository = CollaborativeRepository(CoroutineScope(Dispatchers.Unconfined))
        signIn("teacher@example.com")
        val id = repository.shareTimetable("Physics")
        val declined = repository.createInvitation(id)!!
        val expired = repository.createInvitation(id)!!
        // Setting expiresAt one millisecond into the past expires only the second invitation, with
        // no waiting. The first stays usable for the decline.
        FirebaseFirestore.getInstance().collection("collaborativeTimetableInvitations").document(expired)
            .update(mapOf("expiresAt" to System.currentTimeMillis() - 1))

        signIn("pupil@example.com")
        assertNull(repository.declineInvitation(declined))
        // Once declined, the token cannot be accepted and is reported as already processed.
        assertEquals(ApiError.ERROR_INVITE_ALREADY_PROCESSED, repository.acceptInvitation(declined))
        // The back-dated invitation reads as EXPIRED, and accepting it is refused with
        // ERROR_INVITE_EXPIRED.
        assertEquals(Invitation.Status.EXPIRED, repository.fetchInvitation(expired).invitation!!.status)
        assertEquals(ApiError.ERROR_INVITE_EXPIRED, repository.acceptInvitation(expired))
        idle()
        // Neither token let the pupil join, so no timetable is visible.
        assertEquals(emptyList<String>(), repository.timetables.value!!.map { it.id })
    }
}
