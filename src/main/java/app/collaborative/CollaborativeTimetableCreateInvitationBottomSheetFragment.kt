/*
 * Shows a bottom sheet that invites people to a collaborative timetable: onCreateView inflates a
 * view-binding layout, colours its container and card, and hosts a Compose screen whose ShareView
 * offers four share targets. Each share tap launches a coroutine that calls createInvitation,
 * which shows a progress dialog around viewModel.fetchTimetable and turns any returned token into
 * a link through InvitationLinkActions.linkOf. The link goes to the matching InvitationLinkActions
 * sender, or an error toast appears when no token comes back. launchInvitationRequest passes the
 * timetable id to the view model, and onCreateDialog colours the navigation bar to match the
 * sheet.
 */
package app.collaborative

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.databinding.CollaborativeInvitationSheetBinding
import app.dialog.BaseBottomSheet
import app.link.InvitationLinkActions
import app.livedata.ThemeAttributes
import app.account.ui.primaryTextStyle as bodyTextStyle
import theme.AppTheme as Theme
import theme.AppFonts.productSansFamily as appFontFamily
import theme.primaryTextColor as titleTextColor
import app.viewmodel.CollaborativeTimetableViewModel
import app.viewmodel.CollaborativeTimetableViewModelFactory
import collab.timetable.views.ShareView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication
import kotlinx.coroutines.launch
import util.ext.ViewUtils

class CollaborativeTimetableCreateInvitationBottomSheetFragment : BaseBottomSheet() {

    /**
     * Created lazily on first access and scoped to this fragment; the factory casts the activity's
     * application to MyApplication to reach collaborativeRepository, so that cast fails if the
     * application is another type.
     */
    val viewModel: CollaborativeTimetableViewModel by viewModels {
        CollaborativeTimetableViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).collaborativeRepository,
        )
    }

    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null there.
     */
    private val binding get() = _binding!!

    private var _binding: CollaborativeInvitationSheetBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToParent is false because the fragment machinery adds the returned root itself.
        _binding = CollaborativeInvitationSheetBinding.inflate(inflater, container, false)

        binding.container.apply {
            // Resolves colorSurface from the inflater's themed context, the same attribute
            // onCreateDialog uses for the navigation bar, so the sheet and bar match.
            ViewUtils.applyBackgroundColor(
                this,
                ThemeAttributes.resolveAttributeData(
                    inflater.context,
                    R.attr.colorSurface
                )

            )
        }

        binding.card.apply {
            // Fill and stroke share one colour, so the card's outline does not stand out from its
            // background.
            setCardBackgroundColor(outlineColor)
            strokeColor = outlineColor
        }

        binding.composeView.apply {
            setContent {
                Theme {
                    MainView()
                }
            }
        }

        return binding.root
    }

    /**
     * Stacks, top to bottom and centred, an icon, a title, a message and the ShareView row, with
     * 32 dp padding under the whole column.
     */
    @Composable
    fun MainView(
    ) {
        Column(
            modifier = Modifier.padding(bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                imageVector = ImageVector.vectorResource(
                    id = R.drawable.ic_account_multiple_plus_outline,
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 48.dp)
                    .size(32.dp)
                    .align(Alignment.CenterHorizontally),
                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary),
            )

            Text(
                text = stringResource(
                    id = R.string.collaborative_timetable_dialog_create_invitation_title,
                ),
                fontFamily = appFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 20.sp,
                color = titleTextColor(),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp)
                    .padding(top = 16.dp, bottom = 16.dp),
            )

            Text(
                text = stringResource(
                    id = R.string.collaborative_timetable_dialog_create_invitation_message,
                ),
                style = bodyTextStyle().copy(fontSize = 16.sp),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .padding(horizontal = 32.dp)
                    .padding(bottom = 32.dp),
            )

            // Each callback launches on the fragment's lifecycleScope, so a pending invitation
            // request is cancelled when the fragment is destroyed.
            ShareView(
                onWhatsAppInvitationClick = {
                    lifecycleScope.launch {
                        // Every tap calls createInvitation again, so each WhatsApp, SMS, email or
                        // chooser action fetches a fresh link; a null result shows the generic error
                        // toast instead.
                        val link = createInvitation()
                        if (link != null) {
                            InvitationLinkActions.sendWhatsApp(requireContext(), link)
                        } else {
                            showToast(R.string.message_error)
                        }
                    }
                },
                onSMSInvitationClick = {
                    lifecycleScope.launch {
                        val link = createInvitation()
                        if (link != null) {
                            InvitationLinkActions.sendSms(requireContext(), link)
                        } else {
                            showToast(R.string.message_error)
                        }
                    }
                },
                onEmailInvitationClick = {
                    lifecycleScope.launch {
                        val link = createInvitation()
                        if (link != null) {
                            InvitationLinkActions.sendEmail(requireContext(), link)
                        } else {
                            showToast(R.string.message_error)
                        }
                    }
                },
                onChooserInvitationClick = {
                    lifecycleScope.launch {
                        val link = createInvitation()
                        if (link != null) {
                            InvitationLinkActions.shareLink(requireContext(), link)
                        } else {
                            showToast(R.string.message_error)
                        }
                    }
                },
                modifier = Modifier.padding(horizontal = 24.dp),
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not held while the fragment
        // instance lives on.
        _binding = null
    }

    // Shows a progress dialog while the invitation is being created.
    private suspend fun createInvitation(): String? {
        // A new dialog is built per call, so overlapping taps each get their own dialog.
        val progressDialog = createProgressDialog()

        progressDialog.show()
        // The finally block dismisses the dialog even when fetchTimetable throws or the coroutine
        // is cancelled, so the dialog cannot stay on screen; the exception itself still
        // propagates.
        val token = try {
            viewModel.fetchTimetable()
        } finally {
            progressDialog.dismiss()
        }

        // A null token short-circuits to null without calling linkOf, which the callers turn into
        // the error toast.
        return token?.let(InvitationLinkActions::linkOf)
    }

    /**
     * Uses requireContext, so it must only run while the fragment is attached.
     */
    private fun createProgressDialog(): MaterialDialog {
        return MaterialDialog(
            requireContext(),
        ).customView(
            R.layout.dialog_progress_indeterminate,
            scrollable = true,
        ).apply {
            cornerRadius(
                res = R.dimen.bottom_sheet_corner_radius,
            )
            // Looks up the TextView with id text inside the custom progress layout and replaces
            // its label with the "creating" message.
            findViewById<TextView>(R.id.text).text = getString(
                R.string.collaborative_timetable_dialog_create_invitation_creating
            )
        }
    }

    /**
     * Shows a short toast from a string resource; requireContext throws if the fragment is already
     * detached.
     */
    private fun showToast(
        @StringRes messageId: Int,
    ) {
        Toast
            .makeText(
                requireContext(),
                getString(messageId),
                Toast.LENGTH_SHORT,
            )
            .show()
    }

    /**
     * launchWhenCreated suspends until the lifecycle is at least CREATED, so a call made right
     * after constructing the fragment stores the id only once the fragment has been created.
     */
    fun launchInvitationRequest(
        timetableId: String,
    ) = lifecycleScope.launchWhenCreated {
        viewModel.setTimetableId(timetableId)
    }

    /**
     * Keeps the base dialog and only recolours its window.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also { dialog ->
            val window = dialog.window
            val context = context
            // When the window or context is null the navigation bar keeps its default colour.
            if (window != null && context != null) {
                window.navigationBarColor = ThemeAttributes.resolveAttributeData(
                    context,
                    R.attr.colorSurface
                )
            }
        }
    }
}
