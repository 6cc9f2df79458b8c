package app.value

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import zalbevik.android.gradehelper.R

/**
 * Colour picker: a list of the palette's colours, the given one checked. A tap picks a colour: it is
 * posted as the fragment result "color_key" with the int "color" and the dialog closes.
 */
class ValueDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val colors = resources.getIntArray(R.array.color_values)
        val current = arguments?.takeIf { it.containsKey(ARG_COLOR) }?.getInt(ARG_COLOR)
        return MaterialDialog(requireContext())
            .title(R.string.label_color)
            .listItemsSingleChoice(
                res = R.array.color_names,
                initialSelection = colors.indexOfFirst { it == current },
                waitForPositiveButton = false,
            ) { _, index, _ ->
                parentFragmentManager.setFragmentResult("color_key", bundleOf("color" to colors[index]))
                dismiss()
            }
            .negativeButton(R.string.label_cancel)
    }

    companion object {
        private const val ARG_COLOR = "color"

        @JvmStatic
        fun newInstance(color: Int?): ValueDialogFragment =
            ValueDialogFragment().apply { if (color != null) arguments = bundleOf(ARG_COLOR to color) }
    }
}
