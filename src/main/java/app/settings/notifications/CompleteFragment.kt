/*
 * Shows the closing setup screen: a thumbs-up image and a button that posts an empty fragment
 * result under this file's key to the activity's fragment manager, leaving the step change to
 * whatever listens for that key. The binding exists only between onCreateView and onDestroyView.
 */
package app.settings.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.databinding.FragmentCompleteBinding

class CompleteFragment : Fragment() {

    private var binding: FragmentCompleteBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so use it only while the view
     * exists.
     */
    private val b get() = binding!!

    private fun onNextClicked(view: View) {
        activity?.supportFragmentManager?.setFragmentResult(
            KEY_NEXT,
            Bundle()
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentCompleteBinding.inflate(inflater, container, false)
        val v = b.root

        b.ivAnim.setImageResource(R.drawable.ic_thumb_up_colored)
        b.fab.setOnClickListener(::onNextClicked)

        // Base values are read once, outside the listener, so repeated inset dispatches never
        // stack: with 16px top padding and a 24px status bar the top stays 40px on every pass.
        val initialScrollPaddingTop = v.paddingTop
        val initialScrollPaddingBottom = v.paddingBottom
        val initialFabMarginLeft = (b.fab.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
        val initialFabMarginRight = (b.fab.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
        val initialFabMarginBottom = (b.fab.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        ViewCompat.setOnApplyWindowInsetsListener(v) { v, insets ->

            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val horizontalInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            v.setPadding(
                horizontalInsets.left,
                initialScrollPaddingTop + bars.top,
                horizontalInsets.right,
                initialScrollPaddingBottom + bars.bottom
            )
            // Side margins grow by the navigation bar insets, the top margin is forced to 0 and
            // the bottom margin keeps its layout value.
            val params = b.fab.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(
                initialFabMarginLeft + horizontalInsets.left,
                0,
                initialFabMarginRight + horizontalInsets.right,
                initialFabMarginBottom
            )
            b.fab.layoutParams = params

            insets
        }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the view tree be freed while the fragment instance lives on.
        binding = null
    }

}

/**
 * Being file-private, this key does not clash with the same-named constants in the other setup
 * screens.
 */
private const val KEY_NEXT = "complete_next_key"
