/*
 * Shows an entity form as a full-height bottom sheet that cannot be dragged or hidden, with a
 * bottom bar for commit, delete, archive, share and close. onCreate picks the style,
 * onCreateDialog inflates the binding, builds the views, registers listeners and sets up the sheet
 * behavior, onStart limits the window width, and onDestroyView drops the binding. All talk with
 * the host activity goes through fragment results on the activity's FragmentManager. The sheet
 * sends the button events and commit requests there, and it listens there for back presses,
 * confirmed dismissals, commit-button visibility, billing prompts and archive state.
 */
package app.commit.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.add
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope
import calendar.EntityFormFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.elevation.SurfaceColors
import com.afollestad.materialdialogs.MaterialDialog
import zalbevik.android.gradehelper.BaseActivity
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.CommitBottomSheetBinding
import kotlinx.coroutines.launch
import util.ext.DimenUtils
import util.ext.ViewUtils
import util.ext.isDarkMode

class CommitBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * Set in onCreateDialog and cleared in onDestroyView; read only through binding.
     */
    private var _binding: CommitBottomSheetBinding? = null
    /**
     * Taken in onCreateDialog from the view that holds the content, so it exists only after the
     * dialog has been built.
     */
    private lateinit var behavior: BottomSheetBehavior<View>

    internal class CommitBottomSheetDialog(context: Context, theme: Int) : BottomSheetDialog(context, theme) {
        // Forwards back presses to the dispatcher so that its callback, which can ask for
        // confirmation before dismissing, handles them.
        override fun onBackPressed() {
            // Back presses are handled by the dispatcher callback.
            onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NORMAL,
            R.style.BottomDialogTransparentNavigationBarStyle
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        val displayMetrics = resources.displayMetrics
        val width = displayMetrics.widthPixels
        // The width is the screen width capped at this value, and coerceAtMost keeps the smaller
        // of the two: a 1080 px screen under a larger cap keeps 1080.
        val maxWidth = DimenUtils.dp(480)

        val finalWidth = width.coerceAtMost(maxWidth)
        val height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog?.window?.setLayout(finalWidth, height)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val theme = theme
        // Uses the subclass so the system back press reaches the dispatcher callback registered
        // below instead of cancelling the dialog directly.
        val dialog = CommitBottomSheetDialog(context, theme)

        val onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                dismissOnBack()
            }
        }

        // Bound to this fragment's lifecycle, so the callback is removed when the fragment is
        // destroyed.
        dialog.onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        // The binding must exist before setupViews and the listener methods run, since they all
        // read binding.
        _binding = CommitBottomSheetBinding.inflate(LayoutInflater.from(dialog.context))
        dialog.setContentView(binding.root)

        setupViews(savedInstanceState)

        registerResultListeners()

        // The parent exists only after setContentView, which is why the behavior is read here and
        // not earlier.
        val parent = binding.root.parent as View
        behavior = BottomSheetBehavior.from(parent)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true
        behavior.isHideable = false
        behavior.isDraggable = false

        return dialog
    }

    private fun setupViews(savedInstanceState: Bundle?) {
        ViewCompat.setOnApplyWindowInsetsListener(binding.cardBackground, ::applyInsets)

        // After recreation the child FragmentManager restores the form itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            childFragmentManager.commit {
                setReorderingAllowed(true)

                val type = entityType
                // The full arguments bundle is passed through as extras; a missing bundle becomes
                // an empty one.
                val arguments = arguments ?: Bundle()

                add<EntityFormFragment>(
                    containerViewId = R.id.fragment_container_view,
                    args = bundleOf(
                        "arg_entity_type" to type,
                        "arg_entity_extras" to arguments
                    )
                )
            }
        }

        with(binding.bottomBar) {
            bottomAppBar.setBackgroundColor(backgroundColor)
            // The bar with delete, archive and share appears only when an entity_id argument
            // exists, so a new entity shows no such actions.
            bottomAppBar.visibility = if (hasEntityId()) View.VISIBLE else View.GONE

            deleteButton.setOnClickListener(::onDeleteClicked)
            archiveButton.setOnClickListener(::onArchiveClicked)
            shareButton.setOnClickListener(::onShareClicked)

            toolbar.apply {
                title = ""
                setNavigationIcon(R.drawable.ic_close_toolbar)
                setNavigationOnClickListener(::onNavigationClicked)
            }

            commitButton.apply {
                background = CommitActivity.getCommitButtonBackground(binding.root.context)
                setOnClickListener(::onCommitClicked)
            }
        }

        ViewUtils.setCardColor(binding.cardBackground, cardColor)
    }

    private fun applyInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        // Mandatory gesture insets are read for the bottom so the bar clears a gesture area the
        // system keeps for itself.
        val mandatoryPadding = insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures()).bottom

        binding.cardBackground.layoutParams.also { params ->
            if (params is ViewGroup.MarginLayoutParams) {
                ViewUtils.setTopMargin(params, statusBarHeight)
                view.layoutParams = params
            }
        }

        // Adjust the bottom bar padding based on the insets.
        binding.bottomBar.bottomAppBar.run {
            // With a status bar inset present the bottom padding is 0; with top 0 and a gesture
            // inset of 48, the padding becomes 48.
            val bottomPadding = if (statusBarHeight > 0) 0 else mandatoryPadding
            ViewUtils.setBottomPadding(this, bottomPadding)
        }

        // Consuming the insets stops them from reaching child views, so they are not applied a
        // second time.
        return WindowInsetsCompat.CONSUMED
    }

    private fun onCommitClicked(view: View) {
        // The presence of entity_id decides between update and create.
        val hasEntityId = hasEntityId()
        commitEntity(hasEntityId)
    }

    private fun onDeleteClicked(view: View) {
        // Each bar button only posts a result to the activity, which does the actual work.
        activity?.supportFragmentManager?.setFragmentResult("EventCommitBottomSheetDialogFragment_delete", bundleOf())
    }

    private fun onArchiveClicked(view: View) {
        activity?.supportFragmentManager?.setFragmentResult("EventCommitBottomSheetDialogFragmentarchive", bundleOf())
    }

    private fun onShareClicked(view: View) {
        activity?.supportFragmentManager?.setFragmentResult("EventCommitBottomSheetDialogFragment_share", bundleOf())
    }

    private fun onNavigationClicked(view: View) {
        dismissOnBack()
    }

    /**
     * Runs in lifecycleScope, so the work is cancelled if the fragment is destroyed before the
     * repository calls return.
     */
    private fun commitEntity(update: Boolean) = lifecycleScope.launch {
        val application = requireContext().applicationContext as MyApplication
        val repository = application.plannerRepository

        val selectedPlannerId = repository.getSelectedPlannerId()
        val selectedPlanner = repository.getPlannerOrDefault(selectedPlannerId)

        // Without a planner an alert is shown and no result is sent, so nothing is committed.
        if (selectedPlanner == null) {
            MaterialDialog(requireContext()).show { message(R.string.commit_no_planner); positiveButton(R.string.label_okay) }
            return@launch
        }

        // Action 1 means update and action 0 means create, so an edit with entity_id sends 1.
        val action = if (update) 1 else 0
        val bundle = bundleOf(
            "action" to action,
            "close_activity" to false
        )

        // The activity receives the action with close_activity false, so this result does not ask
        // it to finish.
        activity?.supportFragmentManager?.setFragmentResult("action_key", bundle)
    }

    /**
     * Dismisses the dialog, either immediately or, for some entity types,
     * after asking the user for confirmation.
     */
    private fun dismissOnBack() {
        // If there are no arguments the type is null, and if entity_type is missing it is -1.
        // Either way the sheet closes right away.
        val type = entityType
        if (type == 4 ||
            type == 5 ||
            type == 6
        ) {
            // For these types the activity is asked to run the confirmation; if the user agrees,
            // the activity answers with the positive key handled in onDismissConfirmed.
            activity?.supportFragmentManager?.apply {
                val requestKey = "action_flow_start_dismiss_user_confirmation"
                setFragmentResult(requestKey, bundleOf())
            }
        } else requestDismiss()
    }

    /**
     * Dismisses the dialog without asking for confirmation.
     */
    private fun requestDismiss() = dismiss()

    private val backgroundColor: Int
        get() {
            // In dark mode the bar uses a higher surface level than the card, SURFACE_5 against
            // SURFACE_2, while light mode uses SURFACE_2 against SURFACE_0.
            val isDark = context?.isDarkMode() == true
            val level =
                if (isDark) SurfaceColors.SURFACE_5 else SurfaceColors.SURFACE_2
            return level.getColor(requireContext())
        }

    private val cardColor: Int
        get() {
            val isDark = context?.isDarkMode() == true
            val level =
                if (isDark) SurfaceColors.SURFACE_2 else SurfaceColors.SURFACE_0
            return level.getColor(requireContext())
        }

    private val entityType: Int?
        get() = arguments?.getInt("entity_type", -1)

    private fun hasEntityId() = arguments?.containsKey("entity_id") == true

    companion object

    private val binding: CommitBottomSheetBinding
        get() = _binding!!

    /**
     * Listeners for result events:
     */
    private fun registerResultListeners() {
        // Each listener is tied to this fragment's lifecycle and only fires while it is at least
        // started. Registering a key again replaces the earlier listener for that key.
        activity?.supportFragmentManager?.setFragmentResultListener("hide_commit_button_key", this) { _, _ -> this.hideCommitButton() }

        activity?.supportFragmentManager?.setFragmentResultListener("show_commit_button_key", this) { _, _ -> this.showCommitButton() }

        // Back presses reported by the activity go through the same dismissal path as the dialog's
        // own back press and the close icon.
        activity?.supportFragmentManager?.setFragmentResultListener(
            "CommitActivity:ACTION_BACK_BUTTON_PRESSED",
            this,
            { _, _ -> this.onBackButtonPressed() }
        )

        // This key is the answer to the confirmation request posted by dismissOnBack.
        activity?.supportFragmentManager?.setFragmentResultListener(
            "action_flow_positive_dismiss_user_confirmation",
            this,
            { _, _ -> this.onDismissConfirmed() }
        )

        activity?.supportFragmentManager?.setFragmentResultListener("show_billing_dialog_key", this, { _, _ ->
            this.onShowBillingDialog()
        }
        )

        activity?.supportFragmentManager?.setFragmentResultListener("EventCommitBottomSheetDialogFragment_update_archived_state", this, { _, data ->
            this.updateArchiveIcon(data)
        })
    }

    private fun hideCommitButton() {
        binding.bottomBar.commitButton.visibility = View.GONE
    }

    private fun showCommitButton() {
        binding.bottomBar.commitButton.visibility = View.VISIBLE
    }

    private fun onBackButtonPressed() {
        dismissOnBack()
    }

    private fun onDismissConfirmed() {
        requestDismiss()
    }

    private fun onShowBillingDialog() {
        // Does nothing if the host activity is not a BaseActivity.
        val activity = activity as? BaseActivity
        activity?.showBillingDialog()
    }

    private fun updateArchiveIcon(data: Bundle) {
        // If is_archived is missing it counts as false, so the icon shows the plain archive
        // action.
        val isArchived = data.getBoolean("is_archived", false)
        binding.bottomBar.archiveButton.setImageResource(
            if (isArchived) R.drawable.ic_archive_off_outline
            else R.drawable.ic_archive_outline
        )
    }
}
