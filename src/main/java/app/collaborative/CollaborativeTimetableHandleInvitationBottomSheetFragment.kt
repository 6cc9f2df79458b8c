/*
 * Shows a collaborative timetable invitation in a bottom sheet and lets a signed-in user accept or
 * decline it. A Compose tree inside a view-binding layout picks what to show from three state
 * flows: the auth repository's user, and the view model's invitationNameFlow and
 * invitationDescriptionFlow. The owner must call loadInvitation to start the fetch, and the
 * spinner stays until one of the two view-model flows emits a non-null value. Accept calls
 * viewModel.joinTimetable straight away behind a progress dialog. Decline first asks for
 * confirmation, then calls viewModel.leaveTimetable. The view model is scoped to the host
 * activity, so its state is shared with anything else in that activity using the same type.
 */
package app.collaborative

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import api.errors.ApiError
import app.dialog.BaseBottomSheet
import ui.card.CardPosition as ButtonShape
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import collab.timetable.views.InvitationButton as CollaborativeTimetableButton
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.CollaborativeTimetableHandleInvitationBinding
import app.dialog.ConfirmationDialog as ConfirmDialogs
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import api.model.Invitation
import app.repository.AuthRepository
import app.account.ui.primaryTextStyle as bodyTextStyle
import theme.AppFonts
import theme.AppTheme
import theme.primaryTextColor as textColor
import app.livedata.ThemeAttributes
import util.ext.ViewUtils

class CollaborativeTimetableHandleInvitationBottomSheetFragment : BaseBottomSheet() {

    companion object

    /**
     * Backing field for the binding, set in onCreateView and cleared in onDestroyView; it is
     * non-null only while the view exists.
     */
    private var _binding: CollaborativeTimetableHandleInvitationBinding? = null
    /**
     * activityViewModels stores the instance in the activity, so createViewModelFactory runs only
     * when the activity does not hold one yet, and later sheets reuse the loaded state.
     */
    private val viewModel: InvitationViewModel by activityViewModels { createViewModelFactory() }
    /**
     * Assigned in onCreate, which runs before onCreateView, so MainView can read it when the
     * composition starts.
     */
    private lateinit var authRepository: AuthRepository

    /**
     * Throws a NullPointerException if used before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    /**
     * requireActivity throws IllegalStateException when the fragment is detached, and the casts
     * below throw if the application is not a MyApplication.
     */
    private fun createViewModelFactory(): ViewModelProvider.Factory {
        val app = requireActivity().application
        val authRepository =
            (activity?.application as MyApplication).authRepository
        val collaborativeRepository =
            (activity?.application as MyApplication).collaborativeRepository

        return AuthViewModelFactory(
            app,
            authRepository,
            collaborativeRepository
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repositories = activity?.application as MyApplication
        authRepository = repositories.authRepository
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned root view
        // itself.
        _binding = CollaborativeTimetableHandleInvitationBinding.inflate(inflater, container, false).apply {
            // The content background uses the theme's colorSurface, resolved from the inflater's
            // context so it follows the current theme.
            ViewUtils.applyBackgroundColor(
                contentLayout,
                ThemeAttributes.resolveColor(inflater.context, R.attr.colorSurface)
            )

            // Background and stroke get the same outlineColor, so the card's border does not stand
            // out from its fill.
            with(card) {
                setCardBackgroundColor(outlineColor)
                strokeColor = outlineColor
            }

            // The composition reads the view model's flows, so it reflects whatever loadInvitation
            // has already produced.
            composeView.setContent {
                AppTheme {
                    MainView()
                }
            }
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding holds the whole view hierarchy; clearing it lets the destroyed views be
        // garbage collected while the fragment instance lives on.
        _binding = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Colours the system navigation bar with colorSurface so it matches the sheet; nothing
        // changes when the window or the context is null.
        return super.onCreateDialog(savedInstanceState).apply {
            window?.also { window ->
                this@CollaborativeTimetableHandleInvitationBottomSheetFragment.context?.also { context ->
                    with(window) {
                        setNavigationBarColor(ThemeAttributes.resolveColor(context, R.attr.colorSurface))
                    }
                }
            }
        }
    }

    /**
     * Returns the Job so the caller can wait on or cancel the load; the result arrives through
     * viewModel.invitationNameFlow or viewModel.invitationDescriptionFlow.
     */
    fun loadInvitation(invitationId: String): Job = lifecycleScope.launchWhenCreated {
        // launchWhenCreated holds this body until the lifecycle reaches CREATED, so a call made
        // right after construction waits instead of failing.
        viewModel.loadInvitation(invitationId)
    }

    /**
     * Returns the launched Job; the flow is show progress, join, dismiss progress, then either
     * close the sheet or keep it open and show a toast.
     */
    private fun launchAccept() = lifecycleScope.launch {
        val progressDialog = showProgressDialog(R.string.collaborative_timetable_dialog_handle_invitation_accepting)
        progressDialog.show()

        // The finally block dismisses the progress dialog even when joinTimetable throws or the
        // coroutine is cancelled, so the dialog never stays on screen.
        val error: ApiError? = try {
            viewModel.joinTimetable()
        } finally {
            progressDialog.dismiss()
        }

        // null means success and closes the sheet; for example ERROR_INVITE_EXPIRED leaves the
        // sheet open with the expired-invitation toast, and any code not listed falls to the
        // generic message.
        when (error) {
            null -> dismiss()
            ApiError.ERROR_INVITE_EXPIRED -> showToast(R.string.collaborative_timetable_error_invitation_expired)
            ApiError.ERROR_ALREADY_TIMETABLE_MEMBER -> showToast(R.string.collaborative_timetable_error_already_timetable_member)
            else -> showToast(R.string.message_error)
        }
    }

    /**
     * dialog is the confirmation dialog from confirmDecline; it is closed together with the sheet
     * only on success, and on error it stays open behind the toast.
     */
    private fun declineInvitation(dialog: Dialog) = lifecycleScope.launch {
        val progressDialog = showProgressDialog(R.string.collaborative_timetable_dialog_handle_invitation_declining)
        progressDialog.show()

        // Suspends until the view model returns; null stands for success, the same as in
        // launchAccept.
        val result: ApiError? = viewModel.leaveTimetable()

        progressDialog.dismiss()

        when (result) {
            null -> {
                dialog.dismiss()
                dismiss()
            }
            else -> showToast(R.string.message_error)
        }
    }

    /**
     * Declining asks for confirmation first, while accepting does not; onPositive passes its
     * dialog on so declineInvitation can close it.
     */
    private fun confirmDecline() {
        val context = requireContext()
        ConfirmDialogs.create(
            context = context,
            icon = R.drawable.ic_delete_outline,
            title = R.string.collaborative_timetable_dialog_handle_invitation_decline_title,
            message = R.string.collaborative_timetable_dialog_handle_invitation_decline_message,
            positive = R.string.collaborative_timetable_dialog_handle_invitation_decline,
            onPositive = { declineInvitation(it) },
            negative = R.string.label_cancel,
            cancelable = true
        ).show()
    }

    /**
     * Builds the dialog without showing it; callers call show themselves. customView must come
     * before findViewById so the text view exists.
     */
    private fun showProgressDialog(@StringRes stringResId: Int): MaterialDialog {
        val context = requireContext()
        val dialog = MaterialDialog(context)
            .customView(R.layout.dialog_progress_indeterminate, scrollable = true)
        // Uses the bottom sheet's corner radius so the progress dialog has the same rounded shape
        // as the sheet.
        dialog.cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
        dialog.findViewById<TextView>(R.id.text).setText(stringResId)
        return dialog
    }

    private fun showToast(@StringRes stringResId: Int) {
        val context = requireContext()
        // getString resolves the resource against the attached context, so this must run while the
        // fragment is attached.
        Toast.makeText(context, getString(stringResId), Toast.LENGTH_SHORT).show()
    }

    @Composable
    fun MainView() {
        // collectAsState recomposes MainView on each emission, so sign-in, load results and errors
        // appear without any manual refresh.
        val user by authRepository.user.collectAsState()
        val invitation by viewModel.invitationNameFlow.collectAsState()
        val error by viewModel.invitationDescriptionFlow.collectAsState()

        // animateContentSize animates height changes when the body switches, for example from the
        // 160dp spinner to the taller pending-invitation buttons.
        Column(
            modifier = Modifier
                .animateContentSize()
        ) {
            Image(
                imageVector = ImageVector.vectorResource(R.drawable.ic_timetable),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 48.dp)
                    .size(32.dp)
                    .align(Alignment.CenterHorizontally),
                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.outlineVariant)
            )

            Text(
                text = stringResource(R.string.collaborative_timetable_dialog_handle_invitation_title),
                fontFamily = AppFonts.productSansFamily,
                fontWeight = FontWeight.Medium,
                color = textColor(),
                fontSize = 20.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp)
                    .padding(top = 16.dp, bottom = 16.dp)
            )

            // Sign-in prompt first, then loading until either an error or an invitation arrives
            when {
                // A signed-out user always sees the sign-in prompt, even when an invitation or
                // error has already been loaded.
                user == null -> SignInView()
                // An error wins over an invitation when both are set.
                error != null || invitation != null -> {
                    if (error != null) {
                        ErrorView()
                    } else if (invitation?.status == Invitation.Status.PENDING) {
                        // error is null in this branch, so the enclosing condition means
                        // invitation is non-null.
                        HandleInvitationView(invitation!!)
                    } else {
                        InvalidInvitationView(invitation!!)
                    }
                }
                else -> LoadingView()
            }

            Spacer(modifier = Modifier.height(32.dp))
        }
    }

    @Composable
    fun LoadingView() {
        // The fixed 160dp height matches the minimum height of the sign-in, error and invalid
        // views, so switching between them barely changes the sheet's size.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.width(48.dp),
            )
        }
    }

    @Composable
    fun SignInView() {
        Column(
            modifier = Modifier
                .defaultMinSize(minHeight = 160.dp)
        ) {
            Text(
                text = stringResource(R.string.collaborative_timetable_dialog_handle_invitation_sign_in_message),
                textAlign = TextAlign.Center,
                style = bodyTextStyle().copy(fontSize = 16.sp),
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 32.dp)
                    .padding(bottom = 24.dp)
            )

            CollaborativeTimetableButton(
                text = stringResource(R.string.preference_cloud_sync_sign_in),
                iconRes = R.drawable.ic_account_outline,
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                shape = ButtonShape.Single,
                onClick = { openAccountSettings() },
                modifier = Modifier
                    .padding(horizontal = 24.dp)
            )
        }
    }

    private fun openAccountSettings() {
        // By name, as MainActivity opens it
        val intent = Intent().setClassName(requireContext(), "zalbevik.android.gradehelper.settings.AccountActivity")
        startActivity(intent)
    }

    @Composable
    fun ErrorView() {
        Column(
            modifier = Modifier
                .defaultMinSize(minHeight = 160.dp)
        ) {
            Text(
                text = stringResource(R.string.message_error),
                textAlign = TextAlign.Center,
                style = bodyTextStyle().copy(fontSize = 16.sp),
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 32.dp)
                    .padding(bottom = 24.dp)
            )

            CollaborativeTimetableButton(
                text = stringResource(R.string.label_close),
                iconRes = R.drawable.ic_close,
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                shape = ButtonShape.Single,
                onClick = { dismissAllowingStateLoss() },
                modifier = Modifier
                    .padding(horizontal = 24.dp)
            )
        }
    }

    @Composable
    fun HandleInvitationView(invitation: Invitation) {
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The message is formatted with the sender and timetable names; orEmpty turns a
            // missing name into an empty string so formatting never sees null.
            Text(
                text = stringResource(
                    R.string.collaborative_timetable_dialog_handle_invitation_message,
                    invitation.senderName.orEmpty(), invitation.timetableName.orEmpty()
                ),
                textAlign = TextAlign.Center,
                style = bodyTextStyle().copy(fontSize = 16.sp),
                modifier = Modifier
                    .padding(horizontal = 32.dp)
                    .padding(bottom = 48.dp)
            )

            // ButtonShape.First and ButtonShape.Last shape the two buttons as one group, separated
            // by the column's 2dp spacing.
            CollaborativeTimetableButton(
                text = stringResource(R.string.collaborative_timetable_dialog_handle_invitation_accept),
                iconRes = R.drawable.ic_check_grey600,
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                shape = ButtonShape.First,
                onClick = { launchAccept() },
                modifier = Modifier.padding(horizontal = 24.dp)
            )

            // Decline uses the theme's error colours and goes through confirmDecline, so one tap
            // never declines on its own.
            CollaborativeTimetableButton(
                text = stringResource(R.string.collaborative_timetable_dialog_handle_invitation_decline),
                iconRes = R.drawable.ic_close,
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError,
                shape = ButtonShape.Last,
                onClick = { confirmDecline() },
                modifier = Modifier.padding(horizontal = 24.dp)
            )
        }
    }

    /**
     * Shown for any non-PENDING status, with the same sender and timetable wording, and only a
     * close button.
     */
    @Composable
    fun InvalidInvitationView(invitation: Invitation) {
        Column(
            modifier = Modifier
                .defaultMinSize(minHeight = 160.dp)
        ) {
            Text(
                text = stringResource(
                    R.string.collaborative_timetable_dialog_handle_invitation_invalid_message,
                    invitation.senderName.orEmpty(), invitation.timetableName.orEmpty()
                ),
                textAlign = TextAlign.Center,
                style = bodyTextStyle().copy(fontSize = 16.sp),
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 32.dp)
                    .padding(bottom = 24.dp)
            )

            CollaborativeTimetableButton(
                text = stringResource(R.string.label_close),
                iconRes = R.drawable.ic_close,
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                shape = ButtonShape.Single,
                onClick = { dismissAllowingStateLoss() },
                modifier = Modifier
                    .padding(horizontal = 24.dp)
            )
        }
    }
}
