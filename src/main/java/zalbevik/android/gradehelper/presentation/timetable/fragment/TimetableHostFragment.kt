/*
 * Hosts the timetable screen. It builds a settings button above a container in code, wires the
 * planner model into the lessons model, and on first creation puts a page into that container. The
 * stored layout setting picks the page: the day view or a week grid. Three activity-scoped view
 * models serve as overrides of the TimetableCallbacks and TimetableFlowCallbacks members. A
 * "create_lesson" fragment result on the activity's fragment manager is passed to
 * openTimetableAsync in a coroutine.
 */
package zalbevik.android.gradehelper.presentation.timetable.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.calendar.WeekFragment2
import app.timetable.SettingsBottomSheetFragment
import app.timetable.TimetableUtils
import app.timetable2.TimetableCallbacks
import app.timetable2.TimetableFlowCallbacks
import app.viewmodel.BillingViewModelFactory
import app.viewmodel.LessonsViewModel
import app.viewmodel.PlannerViewModel4
import app.viewmodel.ProductStatusViewModel
import app.viewmodel.RepositoryViewModelFactory
import app.viewmodel.SubjectViewModelFactory2
import app.viewmodel.TimetableSettingsViewModel
import kotlinx.coroutines.launch
import settings.AppSettings
import zalbevik.android.gradehelper.BaseFragment
import zalbevik.android.gradehelper.R
import util.ext.setPaddingStart
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDate

/**
 * The Timetable category of the main screen: the week grid (TimetableFragment) or the day view
 * (WeekFragment2), as the layout setting says, fed with the selected planner's timetable, with a
 * settings button (the timetable settings sheet). A tap on an empty slot of the grid starts a
 * lesson there.
 */
class TimetableHostFragment : BaseFragment(), TimetableCallbacks, TimetableFlowCallbacks {

    /**
     * Activity scope makes this the same instance that other fragments of the activity obtain, and
     * the factory receives the repositories it needs from MyApplication.
     */
    override val plannerViewModel: PlannerViewModel4 by activityViewModels {
        val app = requireActivity().application as MyApplication
        RepositoryViewModelFactory(
            app, app.plannerRepository, app.eventRepository, app.timetableRepository,
            app.collaborativeRepository, app.lessonRepository, app.holidayRepository
        )
    }

    override val lessonsViewModel: LessonsViewModel by activityViewModels {
        val app = requireActivity().application as MyApplication
        SubjectViewModelFactory2(
            app, app.subjectRepository, app.timetableRepository, app.collaborativeRepository,
            app.lessonRepository, app.lessonOccurrenceRepository, app.holidayRepository
        )
    }

    override val productStatusViewModel: ProductStatusViewModel by activityViewModels {
        val app = requireActivity().application as MyApplication
        BillingViewModelFactory(app, app.attachmentRepository)
    }

    /**
     * Calls the TimetableCallbacks default explicitly; a qualified super call is how Kotlin picks
     * one when more than one supertype supplies the member.
     */
    override fun showNoTimetablesDialog(context: Context, manager: FragmentManager) =
        super<TimetableCallbacks>.showNoTimetablesDialog(context, manager)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(Button(context).apply {
                // A fixed id lets the framework keep the button's view state across recreation.
                id = R.id.btnTimetableSettings
                setText(R.string.drawer_settings)
                setOnClickListener {
                    SettingsBottomSheetFragment().show(childFragmentManager, SettingsBottomSheetFragment::class.java.simpleName)
                }
            })
            // The child transaction below targets this id, and on recreation the child fragment
            // manager puts the restored page back into the view with this id.
            addView(FrameLayout(context).apply { id = R.id.timetable_container })
            // On tablets the content starts after the navigation rail's width.
            if (isTablet()) setPaddingStart(resources.getDimensionPixelSize(R.dimen.navigation_rail_width))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every planner or timetable the planner model emits is passed on, so the lessons model
        // follows the current selection.
        plannerViewModel.plannerLiveData.observe(viewLifecycleOwner) { lessonsViewModel.setPlanner(it) }
        plannerViewModel.selectedTimetable.observe(viewLifecycleOwner) { lessonsViewModel.setTimetable(it) }
        // Registered on the activity's manager and bound to viewLifecycleOwner; lifecycleScope is
        // used because openTimetableAsync suspends.
        requireActivity().supportFragmentManager.setFragmentResultListener("create_lesson", viewLifecycleOwner) { _, bundle ->
            lifecycleScope.launch { openTimetableAsync(requireActivity(), childFragmentManager, bundle) }
        }
        // Only on first creation: afterwards the child fragment manager restores the page itself,
        // and replacing it again would discard the restored one.
        if (savedInstanceState == null) {
            // A missing key falls back to the default layout's value.
            val layout = AppSettings.getPreferences(requireContext())
                .getInt("timetable_mode", TimetableSettingsViewModel.TimetableLayout.getDefault().value)
            // Only the DAY value selects the day view, and every other stored value gives the week
            // grid.
            val page = if (layout == TimetableSettingsViewModel.TimetableLayout.DAY.value) {
                WeekFragment2()
            } else {
                // Today moved by the adjuster of the configured week start, so the grid begins on
                // that week's first day.
                val weekStart = LocalDate.now().with(TimetableUtils.getStartOfWeek(requireContext()).firstDayOfWeekAdjuster())
                TimetableFragment.newInstance(weekStart, 7, true)
            }
            // replace rather than add leaves one page in the container.
            childFragmentManager.beginTransaction().replace(R.id.timetable_container, page).commit()
        }
    }
}
