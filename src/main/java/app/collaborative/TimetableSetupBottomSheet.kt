/*
 * Shows the timetable setup form as a bottom sheet that opens fully expanded and has a capped
 * width, and feeds each choice straight into an activity-scoped TimetableSetupViewModel. It works
 * with the hosting activity through the activity's fragment manager: the sheet listens for back,
 * next, commit and dismiss results, and it posts next and commit-success results itself. The Next
 * button posts the next result, and that result's listener runs commitTimetable, which checks for
 * a planner unless the timetable is collaborative, then saves, reports success and dismisses. The
 * binding exists only between onCreateView and onDestroyView.
 */
package app.collaborative

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.viewmodel.TimetableSetupViewModel
import app.viewmodel.TimetableViewModelFactory2 as TimetableSetupViewModelFactory
import app.dialog.ConfirmationDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.databinding.TimetableSetupBinding
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import kotlinx.coroutines.launch
import util.ext.applyBackgroundColor
import util.ext.dp
import util.ext.isDarkMode
import util.ext.setTopMargin
import com.google.android.material.elevation.SurfaceColors

class TimetableSetupBottomSheet : BottomSheetDialogFragment() {

    /* ======================= COMPANION ======================= */

    companion object

    /* ======================= PROPERTIES ======================= */

    private val viewModel: TimetableSetupViewModel by activityViewModels { createViewModelFactory() }

    /**
     * Set in onCreateView and cleared in onDestroyView so the fragment does not hold the view
     * hierarchy after it is gone.
     */
    private var mBinding: TimetableSetupBinding? = null

    /**
     * Non-null accessor, so reading it before onCreateView or after onDestroyView throws.
     */
    private val binding get() = mBinding!!

    /**
     * Recomputed on each read: the SURFACE_2 tone in dark mode and SURFACE_0 otherwise.
     */
    private val surfaceColor: Int
        get() {
            return if (context?.isDarkMode() == true) {
                SurfaceColors.SURFACE_2.getColor(requireContext())
            } else {
                SurfaceColors.SURFACE_0.getColor(requireContext())
            }
        }

    /**
     * Every repository comes from the application object cast to MyApplication, and the factory is
     * the aliased TimetableViewModelFactory2 from app.viewmodel, not the class of that name in
     * this package.
     */
    private fun createViewModelFactory(): ViewModelProvider.Factory {
        return TimetableSetupViewModelFactory(
            application = requireActivity().application,
            plannerRepository = (activity?.application as MyApplication).plannerRepository,
            timetableRepository = (activity?.application as MyApplication).timetableRepository,
            collaborativeTimetableRepository = (activity?.application as MyApplication).collaborativeRepository,
            holidayRepository = (activity?.application as MyApplication).holidayRepository,
        )
    }

    /* ======================= METHODS ======================= */

    private fun setupBottomSheet(dialogInterface: DialogInterface) {
        // Opening expanded with skipCollapsed set means that dragging the sheet down hides it
        // rather than leaving it half open.
        val bottomSheetDialog = dialogInterface as BottomSheetDialog
        val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
        if (bottomSheet != null) {
            val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            bottomSheetBehavior.skipCollapsed = true
        }
    }

    private fun onNextClicked(view: View) {
        // Posts an empty result under the next key instead of committing here, and the listener
        // registered in onCreate turns it into commitTimetable.
        activity?.supportFragmentManager?.setFragmentResult(
            "TimetableSetupBottomSheetFragment_next",
            Bundle()
        )
    }

    private fun applyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Moves the card down by the system-bar top inset; for example, a 24px inset gives a 24px
        // top margin. Returning CONSUMED stops child views from receiving the insets again.
        val topPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top

        val backgroundLayout = binding.cardBackground
        backgroundLayout.setTopMargin(topPadding)

        return WindowInsetsCompat.CONSUMED
    }

    /**
     * Runs in the fragment's lifecycle scope, so it is cancelled if the fragment is destroyed
     * mid-save. A non-collaborative timetable needs a selected planner; without one a
     * ConfirmationDialog is shown and nothing is saved.
     */
    fun commitTimetable() = lifecycleScope.launch {
        if (!viewModel.isCollaborative()) {
            val planner = viewModel.loadSelectedPlanner()
            if (planner == null) {
                ConfirmationDialog(requireContext()).show()
                return@launch
            }
        }

        val savedTimetable = viewModel.saveTimetable()
        // On a false result a generic error toast appears and the sheet stays open, so the user
        // can try again.
        if (!savedTimetable) {
            Toast.makeText(requireContext(), R.string.message_error, Toast.LENGTH_SHORT).show()
            return@launch
        }

        // The host is told of success only after the save, and then the sheet closes.
        activity?.supportFragmentManager?.setFragmentResult(
            "TimetableSetupBottomSheetFragment_commit_success",
            Bundle()
        )
        dismiss()
    }

    /* ======================= OVERRIDE ======================= */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before onCreateDialog runs.
        setStyle(STYLE_NORMAL, R.style.BottomDialogTransparentNavigationBarStyle)

        // A missing arguments bundle or flag means a non-collaborative timetable, which makes
        // commitTimetable require a planner.
        viewModel.setCollaborative(arguments?.getBoolean("isCollaborativeTimetable")
            ?: false)

        // Each listener is tied to this fragment's lifecycle and keyed on a string posted to the
        // activity's fragment manager. A back press reported by the host closes the sheet without
        // saving.
        lifecycleScope.launchWhenCreated {
            activity?.supportFragmentManager?.setFragmentResultListener(
                "CommitActivity:ACTION_BACK_BUTTON_PRESSED",
                this@TimetableSetupBottomSheet
            ) { _, _ -> dismiss() }
        }
        // The sheet's own pages end at Next, which commits the timetable.
        lifecycleScope.launchWhenCreated {
            activity?.supportFragmentManager?.setFragmentResultListener(
                "TimetableSetupBottomSheetFragment_next",
                this@TimetableSetupBottomSheet
            ) { _, _ -> commitTimetable() }
        }
        // Lets the host run the same commit flow without the Next button.
        lifecycleScope.launchWhenCreated {
            activity?.supportFragmentManager?.setFragmentResultListener(
                "TimetableSetupBottomSheetFragment_commit",
                this@TimetableSetupBottomSheet
            ) { _, _ -> commitTimetable() }
        }
        // Lets the host close the sheet without committing.
        lifecycleScope.launchWhenCreated {
            activity?.supportFragmentManager?.setFragmentResultListener(
                "TimetableSetupBottomSheetFragment_dismiss",
                this@TimetableSetupBottomSheet
            ) { _, _ -> dismiss() }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated against the container but not attached to it, because the dialog attaches the
        // root itself.
        mBinding = TimetableSetupBinding.inflate(inflater, container, false)
        val view = binding.root

        // Button actions
        binding.nextButton.setOnClickListener { v: View -> onNextClicked(v) }
        // The kind of rotation and how lessons are timed
        binding.typeGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                // Any id other than biweekly or shift, including -1 when the group is cleared,
                // falls back to the weekly defaults.
                R.id.radioBiweekly -> viewModel.applyBiweeklyDefaults()
                R.id.radioShift -> viewModel.selectShiftType()
                else -> viewModel.applyWeeklyDefaults()
            }
        }
        // Only the periods button selects PERIOD, and every other id, including -1, means HOUR.
        binding.timeFormatGroup.setOnCheckedChangeListener { _, checkedId ->
            viewModel.setTimeFormat(
                if (checkedId == R.id.radioPeriods) Timetable.DurationUnit.PERIOD else Timetable.DurationUnit.HOUR
            )
        }

        // Appearance
        binding.cardBackground.applyBackgroundColor(surfaceColor)

        // Set edge-to-edge
        ViewCompat.setOnApplyWindowInsetsListener(binding.cardBackground) { insetsView, insets ->
            applyWindowInsets(insetsView, insets)
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mBinding = null
    }

    override fun onStart() {
        super.onStart()
        // The width is the smaller of the screen width and 480.dp, and the height fills the
        // window.
        dialog?.window?.setLayout(
            resources.displayMetrics.widthPixels.coerceAtMost(
                480.dp
            ),
            WindowManager.LayoutParams.MATCH_PARENT
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = BottomSheetDialog(requireContext(), theme)
        // The design_bottom_sheet container is looked up only once the dialog is shown.
        bottomSheetDialog.setOnShowListener { dialog: DialogInterface ->
            setupBottomSheet(dialog)
        }
        return bottomSheetDialog
    }
}
