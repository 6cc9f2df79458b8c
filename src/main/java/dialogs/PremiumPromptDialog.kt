package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import zalbevik.android.gradehelper.R

/** Tells that a feature needs the paid plan. */
class PremiumPromptDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.premium_prompt_title)
            .setMessage(R.string.premium_prompt_message)
            .setPositiveButton(R.string.label_okay, null)
            .create()
}
