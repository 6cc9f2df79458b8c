/*
 * Shows the attendance records of the selected planner as a list under an absence header, with an
 * empty state when nothing is there. The activity-scoped planner view model publishes the current
 * planner, and observeData passes it to the fragment-scoped attendance view model. That model's
 * attendanceByPlanner and limits streams then refill the adapter and the header. The adapter
 * reports its item count back, so the empty state follows the list. A tap opens a record in the
 * editor, and a long press asks for confirmation before deleting it.
 */
package zalbevik.android.gradehelper.presentation.attendance

import adapter.AttendanceAdapter
import app.dialog.ConfirmationDialog as ConfirmationDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.elevation.SurfaceColors
import zalbevik.android.gradehelper.BaseFragment
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.FragmentAttendanceBinding
import app.dialog.AttendanceLimitDialog
import util.ext.animateBackgroundColor
import util.ext.applyNavigationBarStyle
import util.ext.isDarkMode
import util.ext.setLeftMargin as setMarginLeft
import util.ext.setPaddingBottom
import util.ext.setPaddingLeft
import util.ext.setPaddingRight
import util.ext.setPaddingTop
import kotlinx.coroutines.launch
import app.planner.storage.Attendance
import navigation.EditorNavigation.open as showEntityDetails
import app.viewmodel.AttendanceViewModel2
import app.viewmodel.AttendanceViewModelFactory2
import app.viewmodel.PlannerViewModel4
import app.viewmodel.RepositoryViewModelFactory
import theme.WindowSizeClass
import theme.calculateWindowSizeClasses as computeWindowSizeClasses

class AttendanceFragment : BaseFragment() {

    /**
     * Created once in onCreate so it outlives view recreation; onDestroyView only detaches it from
     * the RecyclerView.
     */
    private lateinit var listAdapter: AttendanceAdapter

    private var _binding: FragmentAttendanceBinding? = null

    /**
     * Non-null only between onCreateView and onDestroyView; the getter throws if a late callback
     * reads it after the view is gone.
     */
    private val binding get() = _binding!!

    /**
     * Shared with the hosting activity, so this fragment sees the same planner selection as the
     * activity's other screens; the factory runs only when the model is first created.
     */
    private val plannerViewModel: PlannerViewModel4 by activityViewModels {
        createPlannerFactory()
    }

    /**
     * Scoped to this fragment; it learns its planner only through updatePlanner.
     */
    private val attendanceViewModel: AttendanceViewModel2 by viewModels {
        createAttendanceFactory()
    }

    private val onAttendanceClick: (Attendance) -> Unit = { openAttendance(it) }

    /**
     * Routed through a confirmation dialog rather than deleting at once.
     */
    private val onAttendanceLongClick: (Attendance) -> Unit = { confirmDeleteAttendance(it) }

    private val onHeaderClick = View.OnClickListener { showInfoDialog(it) }

    private fun getSurface2Color() = if (context?.isDarkMode() == true) {
        SurfaceColors.SURFACE_2.getColor(requireContext())
    } else {
        SurfaceColors.SURFACE_2.getColor(requireContext())
    }

    /**
     * Base background: the lowest surface in dark mode and one step up in light mode;
     * getSurface1Color swaps the two so the header card always differs from the background.
     */
    private fun getSurface0Color() = if (context?.isDarkMode() == true) {
        SurfaceColors.SURFACE_0.getColor(requireContext())
    } else {
        SurfaceColors.SURFACE_1.getColor(requireContext())
    }

    private fun getSurface1Color() = if (context?.isDarkMode() == true) {
        SurfaceColors.SURFACE_1.getColor(requireContext())
    } else {
        SurfaceColors.SURFACE_0.getColor(requireContext())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listAdapter = AttendanceAdapter(requireContext())
        listAdapter.setOnItemClickListener(onAttendanceClick)
        listAdapter.setOnItemDeleteListener(onAttendanceLongClick)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAttendanceBinding.inflate(inflater, container, false)
        val view = binding.root

        // When both a rail and an expanded drawer apply, the drawer width is set last and is the
        // margin that remains.
        if (hasNavigationRail()) {
            view.setMarginLeft(resources.getDimensionPixelSize(R.dimen.navigation_rail_width))
        }
        if (!isNavigationDrawerCollapsed()) {
            view.setMarginLeft(resources.getDimensionPixelSize(R.dimen.navigation_drawer_expanded_width))
        }

        // Hidden first so it does not flash before data arrives; after the coroutine below,
        // updateEmptyState drives it from the adapter's count.
        binding.emptyState.root.visibility = View.GONE
        // The empty state stays visible while no planner is selected
        viewLifecycleOwner.lifecycleScope.launch {
            // Launched on the view lifecycle so it is cancelled with the view and never touches a
            // released binding.
            if (plannerViewModel.fetchCurrentPlanner() == null) {
                binding.emptyState.root.visibility = View.VISIBLE
            }
        }
        binding.emptyState.title.setText(R.string.subjects_fragment_no_attendance)
        binding.emptyState.subtitle.setText(R.string.attendance_empty_subtitle)
        Glide.with(binding.emptyState.image)
                .load(R.drawable.ic_set_error_state_13)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(binding.emptyState.image)
        view.setBackgroundColor(getSurface0Color())
        binding.scrollView.setBackgroundColor(getSurface0Color())
        // Each change in item count toggles the empty state, so it tracks deletions as well as the
        // first load.
        listAdapter.setOnItemCountChangedListener {
            updateEmptyState(it)
        }
        binding.recyclerView.adapter = listAdapter
        // The list scrolls together with the surrounding NestedScrollView
        binding.recyclerView.layoutManager = object : LinearLayoutManager(activity) {
            override fun canScrollVertically(): Boolean = false
        }
        binding.absenceHeader.setCardBackgroundColor(getSurface1Color())
        binding.absenceHeader.setClickListener(onHeaderClick)

        // When standalone, the background switches to the raised surface once scrolled and back at
        // scrollY 0; animateBackgroundColor is called on every scroll event.
        if (!isEmbedded()) {
            binding.scrollView.setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
                view.animateBackgroundColor(if (scrollY == 0) {
                    getSurface0Color()
                } else {
                    getSurface2Color()
                })
            }
        }

        // The XML paddings are captured once so each inset pass adds to them instead of stacking;
        // for example, 16px bottom padding plus a 48px navigation bar gives 64px on every pass.
        val viewPaddingTop = binding.root.paddingTop
        val recyclerPaddingBottom = binding.content.paddingBottom
        val recyclerPaddingLeft = binding.content.paddingLeft
        val recyclerPaddingRight = binding.content.paddingRight
        ViewCompat.setOnApplyWindowInsetsListener(view) { viewInner: View, insets: WindowInsetsCompat ->
            val innerInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // System bars pad top and bottom, and the display cutout pads the sides, so landscape
            // notches do not cover the list.
            val outerInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            viewInner.setPaddingTop(viewPaddingTop + innerInsets.top)
            binding.content.setPaddingLeft(recyclerPaddingLeft + outerInsets.left)
            binding.content.setPaddingRight(recyclerPaddingRight + outerInsets.right)
            binding.content.setPaddingBottom(recyclerPaddingBottom + innerInsets.bottom)

            // Returned unconsumed so child views still receive the insets.
            insets
        }

        observeData()

        return view
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume so the navigation bar matches this screen after returning from
        // another one.
        activity?.let {
            it.applyNavigationBarStyle(true, getSurface0Color())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unhooks the old RecyclerView from the long-lived adapter before the binding is dropped.
        binding.recyclerView.adapter = null
        _binding = null
    }

    private fun openAttendance(attendance: Attendance) {
        // The editor navigation reads an entity type of 1 and the record id from this bundle.
        val data = bundleOf(
            "entity_type" to 1,
            "entity_id" to attendance.id,
        )
        showEntityDetails(this, data)
    }

    private fun confirmDeleteAttendance(attendance: Attendance) {
        // Deletion runs only from the positive button, and cancelling or dismissing leaves the
        // record untouched.
        ConfirmationDialog.create(requireContext(),
                icon = R.drawable.ic_delete_outline,
                title = R.string.subjects_fragment_dialog_delete_attendance,
                message = R.string.subjects_fragment_dialog_delete_attendance_content,
                positive = R.string.label_delete,
                onPositive = {
                    deleteAttendance(attendance, it)
                },
                negative = R.string.label_cancel,
                cancelable = true)
                .show()
    }

    private fun deleteAttendance(attendance: Attendance, dialog: Dialog) {
        // Runs in the fragment's scope, not the view's, so the delete continues if the view is
        // destroyed first; the dialog closes without waiting for it.
        lifecycleScope.launch {
            attendanceViewModel.deleteAttendance(attendance)
        }
        dialog.dismiss()
    }

    /**
     * Every repository comes from the MyApplication instance; this runs only when the
     * activity-scoped model is first requested.
     */
    private fun createPlannerFactory(): ViewModelProvider.Factory {
        val application = requireActivity().application
        val plannerRepository = (activity?.application as MyApplication).plannerRepository
        val eventRepository = (activity?.application as MyApplication).eventRepository
        val timetableItemRepository = (activity?.application as MyApplication).timetableRepository
        val taskRepository = (activity?.application as MyApplication).collaborativeRepository
        val lessonRepository = (activity?.application as MyApplication).lessonRepository
        val holidayRepository = (activity?.application as MyApplication).holidayRepository

        return RepositoryViewModelFactory(
                application,
                plannerRepository,
                eventRepository,
                timetableItemRepository,
                taskRepository,
                lessonRepository,
                holidayRepository
        )
    }

    private fun createAttendanceFactory(): ViewModelProvider.Factory {
        val application = requireActivity().application
        val attendanceRepository = (activity?.application as MyApplication).attendanceRepository
        return AttendanceViewModelFactory2(application, attendanceRepository)
    }


    private fun updateEmptyState(itemCount: Int) {
        // Zero shows the empty state, and any positive count hides it.
        binding.emptyState.root.visibility = if (itemCount > 0) View.GONE else View.VISIBLE
    }

    private fun showInfoDialog(v: View?) {
        // The callback fires when the user dismisses the limit dialog.
        val dialog = AttendanceLimitDialog.createDialog(requireContext()) { infoDialogDismissed() }
        dialog.show()
    }

    private fun infoDialogDismissed() {
    }

    private fun observeData() {
        // Each planner change, including null, is forwarded to the attendance model, which then
        // re-emits the lists below.
        plannerViewModel.plannerLiveData.observe(viewLifecycleOwner) { planner: Planner? ->
                updatePlanner(planner)
        }
        attendanceViewModel.attendanceByPlanner.observe(viewLifecycleOwner) {
                // A null list is treated as empty, so the adapter and header clear instead of
                // keeping stale rows.
                updateAttendanceList(it ?: emptyList())
        }
        attendanceViewModel.limits.observe(viewLifecycleOwner) {
                updateAbsenceHeader(it)
        }
    }

    private fun updateAbsenceHeader(pair: Pair<Int?, Int?>) {
        // Each missing value falls back to 14; for example, (3, null) sets limits 3 and 14.
        val current = pair.first ?: 14
        val max = pair.second ?: 14
        binding.absenceHeader.setLimits(current, max)
    }

    private fun updatePlanner(planner: Planner?) {
        attendanceViewModel.setPlanner(planner)
    }

    private fun updateAttendanceList(list: List<Attendance>) {
        listAdapter.setItems(list)
        // The header gets the same list as the adapter, so its counts match the rows shown.
        binding.absenceHeader.setAttendance(list)

        // Without an activity, both classes are null and the header's visibility is left as it
        // was.
        val sizeClasses = activity?.let { computeWindowSizeClasses(it) }
                ?: Pair(null, null)

        if (sizeClasses.first != null && sizeClasses.second != null) {
            // Shown only when the first class is above MEDIUM and the second above COMPACT;
            // nothing here hides it again once it is shown.
            if ((sizeClasses.first as WindowSizeClass) > WindowSizeClass.MEDIUM && (sizeClasses.second as WindowSizeClass) > WindowSizeClass.COMPACT) {
                binding.absenceHeader.visibility = View.VISIBLE
            }
        }
    }
}
