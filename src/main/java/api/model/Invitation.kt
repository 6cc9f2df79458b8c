package api.model

/**
 * An invitation to a shared timetable as collaborative_timetable_get_invitation_v1 returns it: who
 * sent it, the timetable's name and whether it is still open.
 */
data class Invitation(
    val timetableId: String,
    val senderName: String?,
    val timetableName: String?,
    val status: Status,
) {
    enum class Status { PENDING, ACCEPTED, DECLINED, EXPIRED }

    companion object {
        fun fromMap(map: Map<String, Any>): Invitation = Invitation(
            map["timetableId"] as String,
            map["senderName"] as String?,
            map["timetableName"] as String?,
            Status.valueOf((map["status"] as String).uppercase()),
        )
    }
}
