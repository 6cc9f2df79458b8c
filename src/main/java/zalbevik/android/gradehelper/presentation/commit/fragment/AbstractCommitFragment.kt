/*
 * Base screen logic for editing a planner item that has steps, image attachments, a reminder and a
 * note; subclasses supply the steps view model, the focus view, the image list and handleAction.
 * onCreate builds locale-aware formatters and the two adapters, whose callbacks turn step clicks
 * into stepsViewModel edits or bottom sheets. onViewCreated registers fragment-result listeners on
 * the activity's fragment manager, so dialogs reply through string keys, and starts collectors for
 * image metadata and purchase status. Premium state flows from productStatusViewModel into
 * stepsViewModel. Outcomes such as deletion, discard confirmation and archived state are published
 * back as fragment results on that same manager.
 */
package zalbevik.android.gradehelper.presentation.commit.fragment

import adapter.StepsAdapter
import app.dialog.ConfirmationDialog as DialogBuilder
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import zalbevik.android.gradehelper.BaseActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.metadata.ImageMetadataAdapter
import zalbevik.android.gradehelper.metadata.MetadataRepository
import zalbevik.android.gradehelper.realm.Metadata
import zalbevik.android.gradehelper.realm.RemindAt
import zalbevik.android.gradehelper.utilities.MyApplication
import app.commit.dialogs.AddSubtaskBottomSheetFragment
import app.commit.dialogs.NoteBottomSheetDialogFragment
import premium.PremiumDialog as PremiumPromptDialog
import app.commit.dialogs.ReminderDateTimePickerDialog
import util.ext.DimenUtils
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch
import app.planner.viewmodel.PlannerEventViewModel
import app.planner.viewmodel.PlannerEventViewModelFactory
import share.ShareHelper
import app.planner.storage.LocalDateTimeConverter as PlannerStorage
import app.livedata.DateFormatters
import app.livedata.ThemeAttributes
import app.viewmodel.BillingViewModelFactory
import app.viewmodel.ProductStatusViewModel
import app.viewmodel.StepsViewModel
import java.util.UUID

abstract class AbstractCommitFragment : BaseCommitFragment(),
    ImageMetadataAdapter.Callbacks {

    /**
     * Supplies the steps, item type, change flag and premium flag; it must already be usable by
     * onStart, which calls refreshPremiumState on it.
     */
    protected abstract val stepsViewModel: StepsViewModel
    /**
     * Gets focus before the keyboard is hidden, and its window token is what hideKeyboard uses, so
     * while it is null the keyboard is not hidden here.
     */
    protected abstract val focusView: View?
    protected abstract val recyclerView: RecyclerView?

    protected lateinit var stepsAdapter: StepsAdapter
    /**
     * Built in onCreate with this fragment as its callbacks, so attachment taps reach
     * onMetadataClicked and onMetadataDeleteClicked below.
     */
    protected lateinit var imageMetadataAdapter: ImageMetadataAdapter

    /**
     * All three formatters are set in onCreate; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var dateFormat: DateTimeFormatter
    protected lateinit var dateNoYearFormat: DateTimeFormatter
    protected lateinit var timeFormat: DateTimeFormatter

    /**
     * Activity-scoped, so every fragment of the same activity shares one instance and one
     * purchaseStatus.
     */
    private val productStatusViewModel: ProductStatusViewModel by activityViewModels {
        BillingViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).attachmentRepository
        )
    }

    /**
     * Also activity-scoped and created lazily on first access; the factory gets three repositories
     * from MyApplication.
     */
    val plannerEventViewModel: PlannerEventViewModel by activityViewModels {
        PlannerEventViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).plannerRepository,
            (activity?.application as MyApplication).eventRepository
        )
    }

    /**
     * Called from onActionResult with action code 0 or 1, inside a lifecycleScope coroutine.
     */
    protected abstract suspend fun handleAction(action: Int, shouldExitOnComplete: Boolean)

    /**
     * Kept so a new height animation can cancel one that is still running.
     */
    private var heightAnimator: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // One locale drives all three formatters; the time one uses SHORT style, such as a US
        // English time like 3:30 PM.
        val locale = MyApplication.locale(requireContext())
        dateFormat = DateFormatters.fullDateFormatter(locale)
        dateNoYearFormat = DateFormatters.dayAndMonthFormatter(locale)
        timeFormat = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .withLocale(locale)

        // Step callbacks that need the keyboard closed do it in the called helper, not here.
        stepsAdapter = StepsAdapter(requireActivity()).apply {
            onAddStepClicked {
                showAddSubtask()
            }

            onStepClicked { stepId ->
                openStepEditor(stepId)
            }

            onStepRemoveClicked { id ->
                removeStep(id)
            }

            onStepTimeChanged { id, time ->
                onStepTimeChanged(id, time)
            }

            // Not premium means checkPremium notifies the activity and yields false.
            onAddStepCheck {
                checkPremium()
            }
        }

        imageMetadataAdapter = ImageMetadataAdapter(requireContext(), false, this)
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the fragment becomes visible, so a purchase made elsewhere reaches
        // stepsViewModel.
        stepsViewModel.refreshPremiumState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collection runs only while the view is STARTED and resumes on return, so the image list
        // is re-synced after the screen comes back.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                plannerEventViewModel.observeMetadata().collect {
                    // Only IMAGE metadata is shown; other types are dropped here.
                    val metadata = it.filter { it.type == Metadata.MetadataType.IMAGE }
                    imageMetadataAdapter.setItems(metadata)

                    // The list is 120dp tall with at least one image and 0 with none, so it
                    // collapses when the last image is removed.
                    val dpHeight = if (metadata.isEmpty()) 0 else 120
                    recyclerView?.let {
                        animateHeight(it, dpHeight)
                    }
                }
            }
        }

        // Each listener is tied to viewLifecycleOwner, so it is removed when the view is
        // destroyed; registering the same key again replaces the earlier listener.
        activity?.supportFragmentManager
            ?.setFragmentResultListener(
                "AddSubtaskBottomSheetFragment_result",
                viewLifecycleOwner
            ) { _, data ->
                onSubtaskResult(data)
            }

        // The bundle carries an int "action" and an optional boolean "close_activity".
        activity?.supportFragmentManager?.setFragmentResultListener(
            "action_key",
            viewLifecycleOwner
        ) { _, data -> onActionResult(data) }

        activity?.supportFragmentManager
            ?.setFragmentResultListener(
                "ReminderDateTimePickerDialog_result",
                viewLifecycleOwner
            ) { _, data ->
                onReminderResult(data)
            }

        activity?.supportFragmentManager
            ?.setFragmentResultListener(
                "EventCommitBottomSheetDialogFragment_delete",
                viewLifecycleOwner
            ) { _, _ ->
                showDeleteDialog()
            }

        activity?.supportFragmentManager
            ?.setFragmentResultListener(
                "EventCommitBottomSheetDialogFragment_share",
                viewLifecycleOwner
            ) { _, _ ->
                shareEvent()
            }

        activity?.supportFragmentManager
            ?.setFragmentResultListener(
                "EventCommitBottomSheetDialogFragmentarchive",
                viewLifecycleOwner
            ) { _, _ ->
                archiveEvent()
            }

        // A dismiss request is answered by confirmDiscard, which replies on the positive dismiss
        // key.
        activity?.supportFragmentManager
            ?.setFragmentResultListener(
                "action_flow_start_dismiss_user_confirmation",
                viewLifecycleOwner
            ) { _, _ ->
                confirmDiscard()
            }

        activity?.supportFragmentManager
            ?.setFragmentResultListener(
                "NoteBottomSheetDialogFragment:ACTION_NOTE_SUBMITTED",
                viewLifecycleOwner
            ) { _, data ->
                onNoteSubmitted(data)
            }

        observePremiumState()
    }

    /**
     * Pushes every purchaseStatus value into stepsViewModel while the view is STARTED.
     */
    private fun observePremiumState() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                productStatusViewModel.purchaseStatus.collect {
                    stepsViewModel.setPremiumEnabled(it)
                }
            }
        }
    }

    /**
     * Starts from the current laid-out height, so a reversal mid-way continues smoothly: if images
     * vanish while the list is at 150px, it animates 150 to 0 instead of jumping.
     */
    private fun animateHeight(view: View, dpHeight: Int) {
        if (heightAnimator?.isRunning == true) {
            heightAnimator?.cancel()
        }

        val duration = 300L
        val currentHeight = view.height
        // The target comes from DimenUtils.dpToPx; 0 dp stays 0.
        val targetHeight = DimenUtils.dpToPx(dpHeight)
        heightAnimator = ValueAnimator.ofInt(currentHeight, targetHeight).apply {
            interpolator = AccelerateDecelerateInterpolator()
            setDuration(duration)
            addUpdateListener { animation ->
                updateHeight(view, animation)
            }
            start()
        }
    }

    /**
     * Reassigning layoutParams, not only mutating them, is what makes the view request a new
     * layout on each frame.
     */
    private fun updateHeight(view: View, animation: ValueAnimator) {
        val value = animation.animatedValue as Int
        val layoutParams = view.layoutParams
        layoutParams.height = value
        view.layoutParams = layoutParams
    }

    /**
     * Returns silently when detached; shares only the planner from stepsViewModel, and shows an
     * error toast when there is none.
     */
    private fun shareEvent() {
        val context = context ?: return
        val planner = stepsViewModel.getPlanner()
        if (planner != null) {
            ShareHelper.share(listOf(planner), context)
        } else {
            Toast.makeText(context, R.string.message_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Does nothing when the host is not a BaseActivity.
     */
    private fun notifyActivity() {
        (activity as? BaseActivity)?.onCommitClosed()
    }

    private fun archiveEvent() {
        stepsViewModel.getSubjectsFlow()
    }

    /**
     * Moving focus to focusView first takes it off any text field being edited.
     */
    private fun clearFocusAndHideKeyboard() {
        focusView?.requestFocus()
        hideKeyboard()
    }

    /**
     * The when covers all three ItemType values without else, so a new item type must be added
     * here to compile; the title is the same for every type.
     */
    private fun showDeleteDialog() {
        val context = requireContext()
        val description = when (stepsViewModel.getItemType()) {
            StepsViewModel.ItemType.HOMEWORK -> R.string.homework_delete_dialog_content
            StepsViewModel.ItemType.EXAM -> R.string.test_delete_dialog_content
            StepsViewModel.ItemType.REMINDER -> R.string.event_delete_dialog_content
        }

        DialogBuilder.create(
            context = context,
            icon = R.drawable.ic_delete_outline,
            title = R.string.homework_delete_dialog_title,
            message = description,
            positive = R.string.label_delete,
            onPositive = ::onDeleteConfirmed,
            negative = R.string.label_cancel,
            destructive = true
        ).show()
    }

    /**
     * The job returned by getEventsFlow reports its end to onDeleteCompleted.
     */
    private fun onDeleteConfirmed(dialog: Dialog) {
        stepsViewModel.getEventsFlow().invokeOnCompletion(::onDeleteCompleted)
    }

    /**
     * Posts the back-button result whether throwable is null or not.
     */
    private fun onDeleteCompleted(throwable: Throwable?) {
        activity?.supportFragmentManager?.setFragmentResult(
            "CommitActivity:ACTION_BACK_BUTTON_PRESSED",
            bundleOf()
        )
    }

    private fun confirmDiscard() {
        val context = context ?: return
        // Asks only when the UI state reports unsaved changes; otherwise the dismissal is
        // confirmed at once.
        if (stepsViewModel.getUiState().value.hasChanges) {
            DialogBuilder.create(
                context = context,
                icon = R.drawable.ic_arrow_u_left_top,
                title = R.string.commit_dialog_discard_changes_title,
                message = R.string.commit_dialog_discard_changes_message,
                positive = R.string.commit_dialog_discard_changes_action_positive,
                onPositive = {
                    sendDismissResult()
                },
                negative = R.string.label_cancel,
                destructive = true
            ).show()
        } else {
            sendDismissResult()
        }
    }

    private fun sendDismissResult() {
        activity?.supportFragmentManager?.setFragmentResult(
            "action_flow_positive_dismiss_user_confirmation",
            bundleOf()
        )
    }

    /**
     * Reads the current purchaseStatus value: true returns true; false notifies the activity and
     * returns false.
     */
    private fun checkPremium(): Boolean {
        if (productStatusViewModel.purchaseStatus.value) {
            return true
        } else {
            notifyActivity()
        }
        return false
    }

    /**
     * A fresh sheet with cleared inputs carries no id, so onSubtaskResult creates a new step with
     * a random UUID.
     */
    private fun showAddSubtask() {
        clearFocusAndHideKeyboard()
        AddSubtaskBottomSheetFragment()
            .apply {
                clearInputs()
            }.show(
                parentFragmentManager,
                AddSubtaskBottomSheetFragment::class.simpleName
            )
    }

    /**
     * Matches on eventId among the current steps; with no match nothing opens. The sheet also gets
     * whether the step has a time.
     */
    private fun openStepEditor(stepId: String) {
        clearFocusAndHideKeyboard()
        val step = stepsViewModel.getSteps().value.firstOrNull { it.eventId == stepId }
        if (step != null) {
            AddSubtaskBottomSheetFragment()
                .apply {
                    setSubtaskValues(step.eventId, step.step.title, step.step.time != null)
                }.show(
                    parentFragmentManager,
                    AddSubtaskBottomSheetFragment::class.simpleName
                )
        }
    }

    private fun removeStep(stepId: String) {
        clearFocusAndHideKeyboard()
        stepsViewModel.removeStep(stepId)
    }

    private fun onStepTimeChanged(stepId: String, time: LocalDateTime?) {
        clearFocusAndHideKeyboard()
        stepsViewModel.setStepTime(stepId, time)
    }

    /**
     * A missing or blank title is ignored. With an id the title of that step is set; without one,
     * for example from a new sheet, a random UUID becomes the step id.
     */
    private fun onSubtaskResult(data: Bundle) {
        val title = data.getString("title")
        if (title != null && !title.isBlank()) {
            val id = data.getString("id")
            if (id != null && !id.isBlank()) {
                stepsViewModel.setStepTitle(id, title)
            } else {
                stepsViewModel.setStepTitle(UUID.randomUUID().toString(), title)
            }
        }
    }

    private fun onActionResult(bundle: Bundle) {
        // Defaults to true when the key is absent.
        val shouldExitOnComplete = bundle.getBoolean("close_activity", true)
        // The action code is forwarded unchanged to handleAction
        when (bundle.getInt("action")) {
            // Only codes 0 and 1 are acted on; any other value is ignored. The keyboard is hidden
            // before the suspend call starts.
            0 -> {
                hideKeyboard()
                // Uses the fragment's scope rather than the view's, so the action keeps running
                // until the fragment itself is destroyed.
                lifecycleScope.launch {
                    handleAction(0, shouldExitOnComplete)
                }
            }

            1 -> {
                hideKeyboard()
                lifecycleScope.launch {
                    handleAction(1, shouldExitOnComplete)
                }
            }
        }
    }

    private fun onReminderResult(data: Bundle) {
        // Nothing is set when parsing yields null; otherwise the reminder list becomes exactly one
        // entry split into date and time.
        val dateTime = PlannerStorage.parseDateTime(data.getString("date_time"))
        if (dateTime != null) {
            stepsViewModel.setRemindAt(listOf(RemindAt(dateTime.toLocalDate(), dateTime.toLocalTime())))
        }
    }

    private fun onNoteSubmitted(data: Bundle) {
        // The id read under this key is passed to stepsViewModel.deleteStep when present.
        val noteId = data.getString("NoteBottomSheetDialogFragment:RESULT_KEY_NOTE")
        if (noteId != null) {
            stepsViewModel.deleteStep(noteId)
        }
    }

    /**
     * The sheet receives the planner id from stepsViewModel as its argument.
     */
    protected fun showNoteDialog() {
        NoteBottomSheetDialogFragment()
            .apply {
                arguments = bundleOf(
                    "NoteBottomSheetDialogFragment:ARGUMENT_NOTE" to stepsViewModel.getPlannerId()
                )
            }.show(
                parentFragmentManager,
                NoteBottomSheetDialogFragment::class.simpleName
            )
    }

    /**
     * queryCustomerInfo suspends; true opens the reminder picker, false opens the premium prompt.
     * The launched Job is returned.
     */
    protected fun showPremiumDialogIfNeeded() = lifecycleScope.launch {
        if (productStatusViewModel.queryCustomerInfo()) {
            ReminderDateTimePickerDialog()
                .show(
                    parentFragmentManager,
                    ReminderDateTimePickerDialog::class.java.simpleName
                )
        } else {
            PremiumPromptDialog().show(
                parentFragmentManager,
                PremiumPromptDialog::class.java.simpleName
            )
        }
    }

    /**
     * Publishes the archived flag under is_archived for whichever listener holds this key.
     */
    protected fun publishArchivedState(archived: Boolean) {
        activity?.supportFragmentManager?.setFragmentResult(
            "EventCommitBottomSheetDialogFragment_update_archived_state",
            bundleOf("is_archived" to archived)
        )
    }

    /**
     * These resolve theme attributes from the current context, so they need the fragment to be
     * attached.
     */
    protected fun secondaryTextColor() = ThemeAttributes.resolveAttributeData(requireContext(), R.attr.colorTextSecondary)

    protected fun primaryColor() = ThemeAttributes.resolveAttributeData(requireContext(), R.attr.colorPrimary)

    protected fun primaryTextColor() = ThemeAttributes.resolveAttributeData(requireContext(), R.attr.colorTextPrimary)

    override fun onAddImageClicked() {
    }

    override fun onTakePhotoClicked() {
    }

    override fun onMetadataClicked(metadata: Metadata) {
        MetadataRepository.open(requireContext(), metadata)
    }

    /**
     * The attachment is removed only when the delete action is chosen; cancel leaves it.
     */
    override fun onMetadataDeleteClicked(metadata: Metadata) {
        val context = requireContext()
        DialogBuilder.create(
            context = context,
            icon = R.drawable.ic_delete_outline,
            title = R.string.task_attachments_dialog_delete_title,
            message = R.string.task_attachments_dialog_delete_message,
            positive = R.string.label_delete,
            onPositive = { plannerEventViewModel.removeMetadata(metadata) },
            negative = R.string.label_cancel,
            destructive = true
        ).show()
    }

    /**
     * Uses focusView's window token with no flags; nothing happens when focusView, its token or
     * the activity is null.
     */
    override fun hideKeyboard() {
        val inputMethodManager =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        focusView?.windowToken?.let {
            inputMethodManager?.hideSoftInputFromWindow(it, 0)
        }
    }

    companion object

}
