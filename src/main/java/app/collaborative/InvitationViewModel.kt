/*
 * Fetches an invitation by id, exposes the result and its error code as state flows, and lets the
 * user accept or decline it. loadInvitation records the id before fetching. Each later user
 * emission from the auth repository then retries the fetch while no invitation is held.
 * joinTimetable and leaveTimetable act on that same id.
 */
package app.collaborative

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import api.errors.ApiError
import api.model.Invitation
import app.repository.AuthRepository
import app.repository.CollaborativeRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class InvitationViewModel(
    application: Application,
    private val authRepository: AuthRepository,
    private val collaborativeTimetableRepository: CollaborativeRepository
) : AndroidViewModel(application) {

    private var pendingInvitationId: String? = null

    private val invitationNameState = MutableStateFlow<Invitation?>(null)
    private val invitationDescriptionState = MutableStateFlow<ApiError?>(null)

    val invitationNameFlow: StateFlow<Invitation?>
        get() = invitationNameState

    val invitationDescriptionFlow: StateFlow<ApiError?>
        get() = invitationDescriptionState

    init {
        // Retry loading the pending invitation whenever the user changes and nothing was loaded yet
        viewModelScope.launch {
            authRepository.user
                .collect {
                    if (invitationNameState.value != null) return@collect
                    pendingInvitationId?.let {
                        loadInvitation(it)
                    }
                }
        }
    }

    /**
     * If loadInvitation was never called, the id is null and ERROR_UNKNOWN is returned without
     * contacting the repository.
     */
    suspend fun joinTimetable() =
        pendingInvitationId.let {
            if (it == null) ApiError.ERROR_UNKNOWN
            else collaborativeTimetableRepository.acceptInvitation(it)
        }

    suspend fun leaveTimetable() =
        pendingInvitationId.let {
            if (it == null) ApiError.ERROR_UNKNOWN
            else collaborativeTimetableRepository.declineInvitation(it)
        }

    fun loadInvitation(invitationId: String): Job =
        viewModelScope.launch {
            // Set before the fetch, so the user-change retry and the join and leave calls have the
            // id even when this fetch returns no invitation.
            pendingInvitationId = invitationId

            val result = collaborativeTimetableRepository.fetchInvitation(invitationId)
            // tryEmit on a MutableStateFlow always succeeds and replaces the previous value. Both
            // flows are set from the same result.
            invitationNameState.tryEmit(result.invitation)
            invitationDescriptionState.tryEmit(result.errorCode)
        }
}
