/*
 * Shows a lesson occurrence in a full-height bottom sheet whose data lives in a view model shared
 * with the host activity. Other fragments steer the sheet by posting results on the activity's
 * fragment manager: one key dismisses it, one animates the content height, and one hides or shows
 * the floating button. Pressing that button posts the view model's current occurrence under its
 * own key. refreshData and showOccurrence hold their view model calls until the fragment is
 * started.
 */
package app.commit.dialogs

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.utilities.MyApplication
import app.databinding.LessonOccurrenceBottomSheetBinding
import app.dialog.BaseBottomSheet
import app.viewmodel.LessonOccurrenceViewModel
import app.viewmodel.TimetableViewModelFactory4
import util.ext.DimenUtils
import util.ext.setBottomMargin

class LessonOccurrenceBottomSheetFragment: BaseBottomSheet() {
    private var _binding: LessonOccurrenceBottomSheetBinding? = null
    /**
     * Throws if read before onCreateView has assigned _binding.
     */
    private val binding get() = _binding!!

    companion object {
        private const val HIDDEN_VISIBILITY = View.GONE
        private val DECELERATE_INTERPOLATOR by lazy { DecelerateInterpolator(0.5F) }
    }

    /**
     * Scoped to the activity, so every fragment in that activity that asks for this view model
     * gets the same instance. The factory casts the application to MyApplication to reach its
     * repositories.
     */
    private val viewModel: LessonOccurrenceViewModel by activityViewModels {
        TimetableViewModelFactory4(
            requireActivity().application,
            (activity?.application as MyApplication).plannerRepository,
            (activity?.application as MyApplication).timetableRepository,
            (activity?.application as MyApplication).collaborativeRepository)
    }

    /**
     * Animates the height of the sheet content to the given value.
     * @param newHeight    the new height in dp.
     */
    private fun animateHeight(newHeight: Int) {
        // Nothing to animate from until the content has a height
        if (binding.sheetContent.height == 0)
            return

        // Starts from the current pixel height and ends at the target after converting it from dp
        // with DimenUtils.dpToPx.
        ValueAnimator.ofInt(binding.sheetContent.height, DimenUtils.dpToPx(newHeight)).apply {
            duration = 300
            interpolator = DECELERATE_INTERPOLATOR
            addUpdateListener {
                // Each frame writes the new height and reassigns layoutParams, which makes the
                // view lay itself out again at that height.
                val params = binding.sheetContent.layoutParams as? ConstraintLayout.LayoutParams
                params?.height = it.animatedValue as Int
                binding.sheetContent.layoutParams = params
            }
            start()
        }
    }

    private fun onRootClick(v: View) {
        dismiss()
    }

    private fun sendOccurrenceResult(v: View) {
        // Posted on the activity's fragment manager, so whatever listens there under this key
        // receives the occurrence currently held by the view model.
        activity?.supportFragmentManager?.setFragmentResult(
            "add_occurrence_request_key",
            bundleOf("occurrence" to viewModel.occurrence.value)
        )
    }

    private fun onDismissResult(key: String, bundle: Bundle) {
        dismiss()
    }

    private fun onSetHeightResult(key: String, data: Bundle) {
        // A bundle without this key leaves the height unchanged.
        if (data.containsKey("height_in_dp")) {
            animateHeight(data.getInt("height_in_dp"))
        }
    }

    private fun onHideFabResult(key: String, data: Bundle) {
        if (data.containsKey("is_hidden")) {
            // GONE also removes the button from the layout, not just from view.
            binding.fab.visibility = when (data.getBoolean("is_hidden")) {
                true -> HIDDEN_VISIBILITY
                false -> View.VISIBLE
            }
        }
    }

    private fun applyInsets(bottomMargin: Int, v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        // Adds the bottom system bar inset to the button's margin captured in onCreateView, not to
        // its current margin. Repeated inset passes therefore do not stack: a 16 px margin with a
        // 48 px inset gives 64 px every time.
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        (v.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
            setBottomMargin(bottomMargin + insets.bottom)
        }

        // Insets are returned unconsumed, so other views still receive them.
        return windowInsets
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = LessonOccurrenceBottomSheetBinding.inflate(inflater, container, false)

        binding.root.setOnClickListener(this::onRootClick)
        binding.fab.setOnClickListener(this::sendOccurrenceResult)

        // Each listener is tied to viewLifecycleOwner, so it is removed when this fragment's view
        // is destroyed.
        activity?.supportFragmentManager?.setFragmentResultListener(
            "dialog_dismiss_key",
            viewLifecycleOwner,
            this::onDismissResult
        )
        activity?.supportFragmentManager?.setFragmentResultListener(
            "LessonOccurrenceBottomSheetFragment_set_height",
            viewLifecycleOwner,
            this::onSetHeightResult
        )
        activity?.supportFragmentManager?.setFragmentResultListener(
            "LessonOccurrenceBottomSheetFragment_hide_fab",
            viewLifecycleOwner,
            this::onHideFabResult
        )

        // Read once, before any insets are applied, so it stays the base for applyInsets.
        val bottomMargin = (binding.fab.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        ViewCompat.setOnApplyWindowInsetsListener(binding.fab) { v, insets ->
            applyInsets(bottomMargin, v, insets)
        }

        return binding.root
    }

    fun refreshData() {
        // launchWhenStarted suspends until the fragment reaches STARTED, so a call made earlier is
        // delayed, not lost.
        lifecycleScope.launchWhenStarted {
            viewModel.createNewOccurrence()
        }
    }

    fun showOccurrence(occurrence: LessonOccurrence) {
        lifecycleScope.launchWhenStarted {
            viewModel.beginEditing(occurrence)
        }
    }

    override fun onStart() {
        super.onStart()

        dialog?.apply {
            // The sheet container fills the parent with a transparent background, so only the
            // inflated layout's own drawing shows. It opens expanded, and skipCollapsed sends a
            // downward drag straight to hidden. requestLayout applies the height change.
            val bottomSheet = findViewById<View>(R.id.design_bottom_sheet)
            bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            bottomSheet.setBackgroundColor(Color.TRANSPARENT)
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
            view?.requestLayout()
        }
    }
}
