package member

/** What the members list shows of a member of a shared timetable: the name, and a line under it. */
data class MemberInfo(
    val displayName: String?,
    val subtitle: String?,
)
