/*
 * Shows a bottom sheet with one text field. Its trimmed, non-empty text is posted as a fragment
 * result on the activity's manager, and then the sheet closes. The submit button and the
 * keyboard's Done action both take this path.
 */
package options

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.os.bundleOf
import app.dialog.BaseBottomSheet
import databinding.DialogOptionsUrlBinding

/**
 * Asks for a link. The address goes to the activity's fragment manager as
 * "URLBottomSheetDialogFragment:ACTION_URL_SUBMITTED" {"URLBottomSheetDialogFragment:RESULT_KEY_URL"}.
 */
class OptionsDialogFragment : BaseBottomSheet() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogOptionsUrlBinding.inflate(inflater, container, false)
        binding.btnSubmit.setOnClickListener { submit(binding.urlInput.text.toString()) }
        // Returning true only for IME_ACTION_DONE consumes that action, and other editor actions
        // are left to their default handling.
        binding.urlInput.setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_DONE).also { if (it) submit(binding.urlInput.text.toString()) }
        }
        return binding.root
    }

    private fun submit(text: String) {
        val url = text.trim()
        // Blank or whitespace-only input sends nothing, and the sheet stays open.
        if (url.isEmpty()) return
        // With no attached activity, no result is sent.
        activity?.supportFragmentManager?.setFragmentResult(ACTION_URL_SUBMITTED, bundleOf(RESULT_KEY_URL to url))
        dismiss()
    }

    companion object {
        const val ACTION_URL_SUBMITTED = "URLBottomSheetDialogFragment:ACTION_URL_SUBMITTED"
        const val RESULT_KEY_URL = "URLBottomSheetDialogFragment:RESULT_KEY_URL"
    }
}
