// Stand-in for the server side of the shared-timetable callables (Cloud Functions that run on the
// maker's server and can't be had): collaborative_timetable_{create_invitation, get_invitation,
// accept_invitation, decline_invitation, get_members, delete_member, quit, delete}_v1. Each works on
// the Firestore stand-in's data as the app reads it back: collaborativeTimetables/{id} with
// roles.<uid>.role ("owner", "writer", "reader"), its collaborativeLessons and their
// collaborativeLessonOccurrences; invitations in collaborativeTimetableInvitations/{inviteToken};
// each caller's profile in users/{uid}. Errors are answered as {code: n} with the codes of
// api.errors.ApiError. Registered by FirebaseFunctions.getInstance(), as a deployed server is there.
package com.google.firebase.functions

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

internal object CollaborativeTimetableFunctions {

    private const val TIMETABLES = "collaborativeTimetables"
    private const val INVITATIONS = "collaborativeTimetableInvitations"
    /** How long an invitation can be accepted. */
    private const val INVITATION_LIFETIME_MILLIS = 7L * 24 * 60 * 60 * 1000

    // api.errors.ApiError codes
    private const val MISSING_ARGUMENT = 2
    private const val UNAUTHENTICATED = 3
    private const val TIMETABLE_NOT_FOUND = 4
    private const val INVITE_NOT_FOUND = 5
    private const val INVITE_ALREADY_PROCESSED = 7
    private const val INVITE_EXPIRED = 8
    private const val NOT_TIMETABLE_MEMBER = 9
    private const val ALREADY_TIMETABLE_MEMBER = 10
    private const val ILLEGAL_ROLE = 11

    private val firestore get() = FirebaseFirestore.getInstance()

    private class Failure(val code: Int) : Exception()

    fun register(functions: FirebaseFunctions) {
        callable(functions, "create_invitation") { data, uid ->
            val timetable = timetable(data.string("timetableId"))
            if (role(timetable, uid) != "owner") throw Failure(ILLEGAL_ROLE)
            val token = invitations().document().id
            val now = System.currentTimeMillis()
            invitations().document(token).set(
                mapOf(
                    "timetableId" to timetable.id,
                    "senderUid" to uid,
                    "status" to "pending",
                    "createdAt" to now,
                    "expiresAt" to now + INVITATION_LIFETIME_MILLIS,
                )
            ).result
            mapOf("inviteToken" to token)
        }
        callable(functions, "get_invitation") { data, uid ->
            val invitation = invitation(data.string("inviteToken"))
            val timetable = timetable(invitation.getString("timetableId"))
            if (role(timetable, uid) != null) throw Failure(ALREADY_TIMETABLE_MEMBER)
            val sender = invitation.getString("senderUid")?.let { find(firestore.collection("users"), it) }
            mapOf(
                "data" to mapOf(
                    "timetableId" to timetable.id,
                    "timetableName" to timetable.getString("name"),
                    "senderName" to sender?.getString("displayName"),
                    "status" to if (isExpired(invitation)) "expired" else invitation.getString("status"),
                )
            )
        }
        callable(functions, "accept_invitation") { data, uid ->
            val invitation = openInvitation(data.string("inviteToken"))
            val timetable = timetable(invitation.getString("timetableId"))
            if (role(timetable, uid) != null) throw Failure(ALREADY_TIMETABLE_MEMBER)
            setRoles(timetable, roles(timetable) + (uid to "writer"))
            invitation.reference.update(mapOf("status" to "accepted", "processedBy" to uid)).result
            emptyMap<String, Any>()
        }
        callable(functions, "decline_invitation") { data, uid ->
            val invitation = openInvitation(data.string("inviteToken"))
            invitation.reference.update(mapOf("status" to "declined", "processedBy" to uid)).result
            emptyMap<String, Any>()
        }
        callable(functions, "get_members") { data, uid ->
            val timetable = timetable(data.string("timetableId"))
            if (role(timetable, uid) == null) throw Failure(NOT_TIMETABLE_MEMBER)
            val roles = roles(timetable)
            val asked = (data?.get("listOfUid") as? List<*>)?.filterIsInstance<String>()
                ?: throw Failure(MISSING_ARGUMENT)
            val members = asked.filter { it in roles }.associateWith { memberUid ->
                val user = find(firestore.collection("users"), memberUid)
                mapOf("displayName" to (user?.getString("displayName") ?: memberUid), "email" to user?.getString("email"))
                    .filterValues { it != null }
            }
            mapOf("members" to members)
        }
        callable(functions, "delete_member") { data, uid ->
            val timetable = timetable(data.string("timetableId"))
            val memberId = data.string("memberId")
            if (role(timetable, uid) != "owner" || memberId == uid) throw Failure(ILLEGAL_ROLE)
            if (role(timetable, memberId) == null) throw Failure(NOT_TIMETABLE_MEMBER)
            setRoles(timetable, roles(timetable) - memberId)
            emptyMap<String, Any>()
        }
        callable(functions, "quit") { data, uid ->
            val timetable = timetable(data.string("timetableId"))
            when (role(timetable, uid)) {
                null -> throw Failure(NOT_TIMETABLE_MEMBER)
                // The owner deletes the timetable instead of leaving it without an owner.
                "owner" -> throw Failure(ILLEGAL_ROLE)
            }
            setRoles(timetable, roles(timetable) - uid)
            emptyMap<String, Any>()
        }
        callable(functions, "delete") { data, uid ->
            val timetable = timetable(data.string("timetableId"))
            if (role(timetable, uid) != "owner") throw Failure(ILLEGAL_ROLE)
            val batch = firestore.batch()
            for (group in listOf("collaborativeLessons", "collaborativeLessonOccurrences")) {
                firestore.collectionGroup(group).whereEqualTo("timetableId", timetable.id).get().result
                    .documents.forEach { batch.delete(it.reference) }
            }
            invitations().whereEqualTo("timetableId", timetable.id).get().result
                .documents.forEach { batch.delete(it.reference) }
            batch.delete(timetable.reference)
            batch.commit().result
            emptyMap<String, Any>()
        }
    }

    /** Registers collaborative_timetable_[name]_v1: a signed-in caller, whose profile is kept. */
    private fun callable(functions: FirebaseFunctions, name: String, work: (Map<*, *>?, String) -> Map<String, Any?>) {
        functions.register("collaborative_timetable_${name}_v1") { data, caller: FirebaseUser? ->
            try {
                caller ?: throw Failure(UNAUTHENTICATED)
                firestore.collection("users").document(caller.uid)
                    .set(mapOf("email" to caller.email, "displayName" to (caller.email ?: caller.uid))).result
                work(data as? Map<*, *>, caller.uid)
            } catch (failure: Failure) {
                mapOf("code" to failure.code)
            }
        }
    }

    private fun Map<*, *>?.string(key: String): String =
        (this?.get(key) as? String)?.takeIf { it.isNotEmpty() } ?: throw Failure(MISSING_ARGUMENT)

    private fun invitations(): CollectionReference = firestore.collection(INVITATIONS)

    private fun find(collection: CollectionReference, id: String): DocumentSnapshot? =
        collection.get().result.documents.firstOrNull { it.id == id }

    private fun timetable(id: String?): DocumentSnapshot =
        id?.let { find(firestore.collection(TIMETABLES), it) } ?: throw Failure(TIMETABLE_NOT_FOUND)

    private fun invitation(token: String): DocumentSnapshot = find(invitations(), token) ?: throw Failure(INVITE_NOT_FOUND)

    private fun isExpired(invitation: DocumentSnapshot): Boolean =
        (invitation.getLong("expiresAt") ?: 0) <= System.currentTimeMillis()

    /** An invitation that can still be answered. */
    private fun openInvitation(token: String): DocumentSnapshot {
        val invitation = invitation(token)
        if (invitation.getString("status") != "pending") throw Failure(INVITE_ALREADY_PROCESSED)
        if (isExpired(invitation)) throw Failure(INVITE_EXPIRED)
        return invitation
    }

    private fun roles(timetable: DocumentSnapshot): Map<String, String> =
        (timetable.get("roles") as? Map<*, *>).orEmpty().entries.mapNotNull { (uid, role) ->
            ((role as? Map<*, *>)?.get("role") as? String)?.let { uid.toString() to it }
        }.toMap()

    private fun role(timetable: DocumentSnapshot, uid: String): String? = roles(timetable)[uid]

    private fun setRoles(timetable: DocumentSnapshot, roles: Map<String, String>) {
        timetable.reference.update(mapOf("roles" to roles.mapValues { mapOf("role" to it.value) })).result
    }
}
