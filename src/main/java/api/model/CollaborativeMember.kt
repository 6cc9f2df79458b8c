package api.model

/** A member of a shared timetable as collaborative_timetable_get_members_v1 describes them. */
data class CollaborativeMember(
    val uid: String,
    val displayName: String?,
    val email: String?,
)
