/*
 * Draws the members panel of the timetable commit screen from the fragment's view model and auth
 * state, and only when the observed timetable is a CollaborativeTimetable. The member roles and
 * member info start as empty maps until their flows emit.
 */
package collab.timetable.views

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.presentation.commit.fragment.TimetableCommitFragment

@Composable
fun TimetableCommitFragment.MembersView(
    onInviteClick: () -> Unit,
) {
    val timetable = timetableViewModel.timetableLiveDataByName.observeAsState()
    val memberRoles = timetableViewModel.collaboratorsFlow.collectAsState(initial = emptyMap())
    val memberInfo = timetableViewModel.timetableFlow.collectAsState(initial = emptyMap())
    val currentUser = authRepository.user.collectAsState()

    val timetableVal = timetable.value
    if (timetableVal is CollaborativeTimetable) {
        // A null role map counts as empty, so no members show and isOwner is false.
        val roles = memberRoles.value ?: emptyMap()
        val info = memberInfo.value

        val backgroundColor = Color(surfaceColorLow)
        // isOwner is true only when the signed-in uid maps to "owner" in the roles. A signed-out
        // user or a uid with no entry gives false.
        MembersView(
            modifier = Modifier.padding(horizontal = 12.dp),
            members = roles,
            backgroundColor = backgroundColor,
            onDeleteUserClick = { showDeleteMemberDialog(it) },
            onInviteClick = onInviteClick,
            memberInfo = info,
            isOwner = currentUser.value?.uid?.let { roles[it] } == "owner",
        )
    }
}
