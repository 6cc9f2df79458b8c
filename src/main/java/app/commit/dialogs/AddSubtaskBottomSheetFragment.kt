/*
 * Shows a bottom sheet for entering or editing a subtask title, seeded from an activity-scoped
 * AddSubtaskViewModel that callers fill through setSubtaskValues or clearInputs. onCreateView
 * copies the view model's title and completion state into the views, and the keyboard's Done or
 * unspecified action submits the title. Submitting posts the view model id and the typed title as
 * a fragment result on the activity's fragment manager, then dismisses the sheet. The keyboard
 * opens shortly after each resume and is hidden on dismissal, while an insets listener keeps the
 * content above the keyboard or navigation bar.
 */
package app.commit.dialogs

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.dialog.BaseBottomSheet
import zalbevik.android.gradehelper.R
import databinding.AddSubtaskBottomSheetBinding
import util.ext.setTintColor
import util.ext.recordInitialPadding
import app.livedata.resolveAttributeData as resolveColorAttribute
import kotlin.math.max

class AddSubtaskBottomSheetFragment : BaseBottomSheet() {

    companion object

    private val viewModel by activityViewModels<AddSubtaskViewModel>()

    private var _binding: AddSubtaskBottomSheetBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView and throws outside that window, so delayed
     * or late callbacks read _binding directly.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = AddSubtaskBottomSheetBinding.inflate(inflater, container, false)
        val root = this.binding.root

        val checkIcon = this.binding.ivCheck
        // Completed subtasks get the filled check in the primary color; others get the empty
        // circle in the secondary text color.
        if (viewModel.isCompleted) {
            checkIcon.setImageResource(R.drawable.ic_circle_check_fill)
            checkIcon.setTintColor(getPrimaryColor())
        } else {
            checkIcon.setImageResource(R.drawable.ic_circle_nocheck)
            checkIcon.setTintColor(getTextSecondaryColor())
        }
        this.binding.etTitle.setText(viewModel.title.orEmpty())

        // Unspecified and Done actions submit a non-blank title; other actions are consumed
        this.binding.etTitle.setOnEditorActionListener { view, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                actionId == EditorInfo.IME_ACTION_DONE
            ) {
                val title = getTitleText()
                // A blank or whitespace-only title does not submit, and the sheet stays open.
                if (!title.isNullOrBlank()) {
                    sendResultAndDismiss()
                }
                // Returning false leaves Done and unspecified actions unconsumed, so the
                // platform's default handling still follows.
                false
            } else {
                true
            }
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // The 100 ms delay lets the sheet finish showing before focus and keyboard are requested;
        // the null check skips this if the view was destroyed meanwhile.
        binding.etTitle.postDelayed({
            if (_binding != null) focusTitleField()
        }, 100)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.let { window ->
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }

        val insetsAnimationHelper = binding.stepLayout.recordInitialPadding()

        // Bottom padding is the recorded base plus whichever of keyboard or navigation bar is
        // taller, e.g. base 16, keyboard 800 and bar 48 give 816; adding to a fixed base keeps
        // repeated inset passes from stacking.
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            val navigationBarsInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())

            binding.stepLayout.updatePadding(
                bottom = insetsAnimationHelper.bottom + max(imeInsets.bottom, navigationBarsInsets.bottom)
            )

            insets
        }
    }

    private fun getTextSecondaryColor(): Int {
        return requireContext().resolveColorAttribute(R.attr.colorTextSecondary)
    }

    private fun getPrimaryColor(): Int {
        return requireContext().resolveColorAttribute(R.attr.colorPrimary)
    }

    private fun focusTitleField() {
        binding.etTitle.requestFocus()
        // Places the cursor at the end of any prefilled title.
        binding.etTitle.setSelection(binding.etTitle.length())
        showKeyboard(binding.etTitle)
    }

    private fun getTitleText(): String? {
        return _binding?.etTitle?.text?.toString()
    }

    private fun sendResultAndDismiss() {
        // If the activity is gone no result is sent, but the sheet still dismisses.
        activity?.supportFragmentManager?.setFragmentResult(
            "AddSubtaskBottomSheetFragment_result",
            bundleOf(
                "id" to viewModel.id,
                "title" to getTitleText(),
            )
        )
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        val binding = _binding
        if (binding != null) {
            val view = binding.etTitle
            // A view no longer attached has no window token, and then there is no keyboard to
            // hide.
            val windowToken = view.windowToken

            if (windowToken != null && imm != null) {
                imm.hideSoftInputFromWindow(windowToken, 0)
            }
        }
    }

    private fun showKeyboard(text: EditText) {
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager).also {
            text.requestFocus()
            it?.showSoftInput(text, 0)
        }
    }

    fun clearInputs() {
        // Deferred until the lifecycle is at least CREATED; the view model is shared across the
        // activity, so this resets the values a previous subtask left behind.
        lifecycleScope.launchWhenCreated {
            viewModel.id = null
            viewModel.title = null
            viewModel.isCompleted = false
        }
    }

    fun setSubtaskValues(
        id: String,
        title: String?,
        completed: Boolean,
    ) {
        // Also deferred until CREATED; onCreateView reads these values when it next builds the
        // view.
        lifecycleScope.launchWhenCreated {
            viewModel.id = id
            viewModel.title = title
            viewModel.isCompleted = completed
        }
    }
}
