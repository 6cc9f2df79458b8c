/*
 * Shows the home overview list for the selected planner. An activity-scoped PlannerViewModel4
 * supplies the schedule and the selected timetable, and refresh rebuilds the whole list with
 * HomeOverview.buildItems and hands it to HomeAdapter. onCreateView must run before any refresh,
 * because refresh uses the adapter it creates. onViewCreated then merges the two LiveData sources,
 * so a change to either one triggers a rebuild.
 */
package zalbevik.android.gradehelper.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.edit
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MediatorLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import app.viewmodel.PlannerViewModel4
import app.viewmodel.RepositoryViewModelFactory
import settings.AppSettings
import util.ext.setPaddingStart
import zalbevik.android.gradehelper.BaseFragment
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.databinding.FragmentHomeBinding
import zalbevik.android.gradehelper.utilities.MyApplication

/**
 * The Home category: the overview of HomeOverview.buildItems for the selected planner, built from
 * its events, holidays and the selected timetable's lessons that the main screen's view model holds.
 */
class HomeFragment : BaseFragment() {

    /**
     * Scoped to the activity, so this fragment shares one instance with the activity's other
     * users. The factory runs only when the activity has no instance yet.
     */
    private val viewModel: PlannerViewModel4 by activityViewModels {
        val app = requireActivity().application as MyApplication
        RepositoryViewModelFactory(
            app, app.plannerRepository, app.eventRepository, app.timetableRepository,
            app.collaborativeRepository, app.lessonRepository, app.holidayRepository
        )
    }
    private lateinit var adapter: HomeAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentHomeBinding.inflate(inflater, container, false)
        // The adapter's callback sets pref_overview_premium_dismissed to true and then rebuilds at
        // once, so the change shows without waiting for a data update.
        adapter = HomeAdapter(MyApplication.getLocale(requireContext())) {
            AppSettings.getPreferences(requireContext()).edit { putBoolean("pref_overview_premium_dismissed", true) }
            refresh()
        }
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
        // Clear of the navigation rail, which lies over the content's start on wide windows.
        if (isTablet()) binding.root.setPaddingStart(resources.getDimensionPixelSize(R.dimen.navigation_rail_width))
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Rebuilt whenever the planner's schedule or the selected timetable changes.
        MediatorLiveData<Unit>().apply {
            // Each source only emits a Unit tick. The observer ignores the tick and refresh reads
            // both current values, so an update to either source rebuilds from the latest state of
            // both.
            addSource(viewModel.getScheduleLiveData()) { value = Unit }
            addSource(viewModel.selectedTimetable) { value = Unit }
        }.observe(viewLifecycleOwner) { refresh() }
    }

    private fun refresh() {
        // A schedule that has not loaded yet gives empty events, lessons and holidays rather than
        // skipping the build, so a list is still submitted.
        val schedule = viewModel.getScheduleLiveData().value
        adapter.submitList(
            HomeOverview.buildItems(
                requireActivity(),
                schedule?.events.orEmpty(),
                schedule?.lessons.orEmpty(),
                viewModel.selectedTimetable.value,
                schedule?.holidays.orEmpty(),
                hidePromo = false,
                showTopSpacer = false
            )
        )
    }
}
