/*
 * Shows a bottom sheet where the user edits one note and returns the text through the activity's
 * fragment manager. The arguments can supply an optional hint, which is shown both as the sheet
 * title and as the input hint, and optional starting text. The submit button reads the input,
 * posts it as a fragment result under ACTION_NOTE_SUBMITTED with the text under RESULT_KEY_NOTE,
 * and dismisses the sheet. A window-insets listener grows the container's bottom padding so the
 * content stays above the keyboard or the system bars.
 */
package app.commit.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.databinding.NoteDialogBinding
import app.dialog.BaseBottomSheet
import zalbevik.android.gradehelper.CommitActivity
import util.ext.setPaddingBottom as setBottomPadding
import util.ext.InitialPadding
import util.ext.recordInitialPadding
import kotlin.math.max

class NoteBottomSheetDialogFragment : BaseBottomSheet(
    expandOnShow = true,
    skipCollapsed = true
) {

    /**
     * Set in onCreateView; binding throws if it is read while this is still null.
     */
    private var _binding: NoteDialogBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = NoteDialogBinding.inflate(inflater, container, false)

        val hintView = binding.title
        // When no arguments or no hint were given, the title and input keep the values from the
        // layout.
        arguments?.getString(ARGUMENT_HINT)?.let { hint ->
            hintView.text = hint
        }

        val noteView = binding.noteInput
        arguments?.getString(ARGUMENT_HINT)?.let { hint ->
            noteView.hint = hint
        }
        arguments?.getString(ARGUMENT_NOTE)?.let { text ->
            noteView.setText(text)
        }

        val submitButton = binding.btnSubmit
        submitButton.background =
            CommitActivity.getButtonBackground(
                binding.root.context
            )
        submitButton.setOnClickListener(::onSubmitClicked)

        val container: ConstraintLayout = binding.container
        // Recorded once, before any insets arrive, so each inset pass adds to the layout's own
        // padding rather than to the result of the previous pass.
        val initialPadding = container.recordInitialPadding()

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            applyInsets(initialPadding, v, insets)
        }
        return binding.root
    }

    private fun onSubmitClicked(sender: View) {
        submitNote()
    }

    private fun applyInsets(
        initialPadding: InitialPadding,
        v: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
        // The keyboard and system bar insets are not added together; the larger one wins. For
        // example, initial padding 16, keyboard 800 and bars 48 give 816.
        binding.container.setBottomPadding(
            initialPadding.bottom +
                    max(imeInsets.bottom, systemBarsInsets.bottom),
        )
        // The same insets are returned, so they are passed on unconsumed.
        return insets
    }

    private fun submitNote() {
        // An empty input is still sent, as an empty string.
        val text = binding.noteInput.text.toString()

        // If the fragment has no activity, no result is posted, but the sheet is still dismissed
        // below.
        activity?.supportFragmentManager?.setFragmentResult(
            ACTION_NOTE_SUBMITTED,
            bundleOf(
                RESULT_KEY_NOTE to text
            )
        )
        dismiss()
    }

    companion object {
        const val ACTION_NOTE_SUBMITTED = "NoteBottomSheetDialogFragment:ACTION_NOTE_SUBMITTED"
        const val RESULT_KEY_NOTE = "NoteBottomSheetDialogFragment:RESULT_KEY_NOTE"
        const val ARGUMENT_HINT = "NoteBottomSheetDialogFragment:ARGUMENT_HINT"
        const val ARGUMENT_NOTE = "NoteBottomSheetDialogFragment:ARGUMENT_NOTE"
    }
}
