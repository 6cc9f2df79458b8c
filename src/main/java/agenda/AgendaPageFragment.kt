/*
 * Shows one page of the agenda pager: either the list of overdue events or the events and lessons
 * of a single date. onCreate builds the AgendaAdapter and routes its click callbacks into the
 * activity-scoped AgendaViewModel. onCreateView styles the adapter, wires up the list, shadow and
 * empty state, then calls observeAgenda. That method merges six LiveData sources into a
 * CombinedBoardPagerData, and renderAgendaState turns it and the "position" argument into a header
 * and a list submission. The position-to-date mapping has to match the page count that
 * AgendaPagerAdapter computes with the same date rules.
 */
package agenda

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.viewmodel.AgendaViewModel
import app.viewmodel.EventViewModelFactory
import app.viewmodel.PlannerEventViewModelFactory
import app.viewmodel.PlannerEventsViewModel
import com.bumptech.glide.Glide
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.utilities.MyApplication
import app.livedata.DateFormatters
import imaging.ImageTransitions
import kotlinx.coroutines.launch
import java.time.LocalDate
import com.google.android.material.elevation.SurfaceColors
import app.timetable.LessonWithOccurrenceIdAndDate
import utils.ConsumableEvent
import util.ext.StringUtils
import util.ext.isDarkMode
import databinding.FragmentAgendaPageBinding
import app.livedata.LiveDataCombiner.combineSix
import app.livedata.debounce
import app.livedata.ThemeAttributes.resolveAttributeData

class AgendaPageFragment : Fragment() {
    /**
     * Both view models are scoped to the activity, so every page shares one instance; the factory
     * lambda only runs when that instance is first created.
     */
    private val eventsViewModel: AgendaViewModel by activityViewModels { createEventsFactory() }
    private val sharedViewModel: PlannerEventsViewModel by activityViewModels { createSharedFactory() }
    /**
     * Created once in onCreate, so it outlives view recreation; onCreateView restyles it for each
     * new view.
     */
    private lateinit var listAdapter: AgendaAdapter;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = requireContext()

        listAdapter = AgendaAdapter(context)

        listAdapter.onEventClick = { event ->
            emitEventOpen(event)
        }
        listAdapter.onEventActionClick = { event ->
            emitEventEdit(event)
        }
        // The check control marks the event completed instead of opening or editing it.
        listAdapter.onCheckClick = { event ->
            onEventTapped(event)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = FragmentAgendaPageBinding.inflate(inflater, container, false)
        val root = binding.root
        val context = root.context
        // Written by AgendaPagerAdapter.createFragment; without arguments the page falls back to
        // the non-tablet styling.
        val isInTabletUi = arguments?.getBoolean("isInTabletUi") ?: false

        listAdapter.highlightColor =
            resolveAttributeData(context, R.attr.colorPrimaryContainer)

        // In the tablet layout on dark mode the two surfaces swap, with background SURFACE_1 and
        // lessons SURFACE_0; in every other case the background is SURFACE_0 and lessons
        // SURFACE_1, so lessons and background never share a surface.
        listAdapter.backgroundColor =
            if (isInTabletUi) {
                if (context.isDarkMode()) {
                    SurfaceColors.SURFACE_1.getColor(context)
                } else {
                    SurfaceColors.SURFACE_0.getColor(context)
                }
            } else {
                SurfaceColors.SURFACE_0.getColor(context)
            }

        listAdapter.lessonColor =
            if (isInTabletUi) {
                if (context.isDarkMode()) {
                    SurfaceColors.SURFACE_0.getColor(context)
                } else {
                    SurfaceColors.SURFACE_1.getColor(context)
                }
            } else {
                SurfaceColors.SURFACE_1.getColor(context)
            }

        // The adapter reports its item count through this callback, which drives the empty state.
        listAdapter.onListChanged = { itemCount ->
            setEmptyVisibility(binding, itemCount)
        }

        val listView = binding.recyclerView

        listView.layoutManager = LinearLayoutManager(context)
        listView.adapter = listAdapter

        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Uses the total vertical offset, not the dy delta, so the shadow stays visible
                // until the list is back at its very top.
                val scrollPosition = recyclerView.computeVerticalScrollOffset()

                if (scrollPosition > 0) {
                    binding.shadow.visibility = View.VISIBLE
                } else {
                    binding.shadow.visibility = View.GONE
                }
            }
        })

        // Hide the shadow until the list is scrolled
        binding.shadow.visibility = View.GONE

        // Initialize empty state with images
        binding.emptyState.root.visibility = View.GONE
        binding.emptyState.title.setText(R.string.label_no_events)
        binding.emptyState.subtitle.setText(R.string.agenda_empty_subtitle)

        Glide.with(binding.emptyState.image)
            .load(R.drawable.ic_set_error_state_03)
            .transition(ImageTransitions.defaultTransition())
            .into(binding.emptyState.image)

        observeAgenda(binding)

        return root
    }

    private fun observeAgenda(binding: FragmentAgendaPageBinding) {
        val context = binding.root.context
        // Same bundle keys that AgendaPagerAdapter writes; a missing position means the first
        // page.
        val position = arguments?.getInt("position") ?: 0
        val isInTabletUi = arguments?.getBoolean("isInTabletUi") ?: false

        // A change in any of the six sources rebuilds the state; they are listed in the parameter
        // order of buildAgendaState, so upcomingTasks fills overdue and visibleTasks fills
        // eventsByDate.
        val state = combineSix(
            eventsViewModel.options,
            eventsViewModel.upcomingTasks,
            eventsViewModel.visibleTasks,
            eventsViewModel.timetableByDate,
            eventsViewModel.dateData,
            sharedViewModel.eventSelectionLiveData,
            ::buildAgendaState,
        )

        // Debouncing collapses a burst of source updates into one render, and observing with
        // viewLifecycleOwner stops delivery once this view is destroyed, so the captured binding
        // is not rendered into afterwards.
        state.debounce(50).observe(viewLifecycleOwner) { data ->
            renderAgendaState(
                context = context,
                binding = binding,
                position = position,
                isInTabletUi = isInTabletUi,
                data = data,
            )
        }
    }

    /**
     * Sources that have not emitted yet arrive as null: options fall back to default ViewOptions
     * and the date to today, while the maps, overdue list and selection stay null for
     * renderAgendaState to handle.
     */
    private fun buildAgendaState(
        options: AgendaViewModel.ViewOptions?,
        overdue: List<Event>?,
        eventsByDate: Map<LocalDate, List<Event>>?,
        lessonsByDate: Map<LocalDate, List<LessonWithOccurrenceIdAndDate>>?,
        date: LocalDate?,
        selectedEvent: Event?,
    ): CombinedBoardPagerData = CombinedBoardPagerData(
        options ?: AgendaViewModel.ViewOptions(),
        eventsByDate,
        lessonsByDate,
        overdue,
        date ?: LocalDate.now(),
        selectedEvent,
    )

    private fun renderAgendaState(
        context: Context,
        binding: FragmentAgendaPageBinding,
        position: Int,
        isInTabletUi: Boolean,
        data: CombinedBoardPagerData,
    ) {
        // Only the tablet layout passes the selected event's id to the adapter; otherwise it gets
        // null.
        val selectedEventId = if (isInTabletUi) data.selectedEvent?.id else null
        val overdue = data.overdue
        // Page 0 shows the overdue events when there are any, which shifts the date pages by one
        val pageOffset = if (overdue != null && overdue.isNotEmpty()) 0 else 1
        // 1 xor pageOffset is 1 when an overdue page exists and 0 otherwise. Example: with 3
        // overdue events, position 2 maps to date index 1; with none, position 2 maps to date
        // index 2.
        val datePagePosition = position - (1 xor pageOffset)

        // The overdue branch is taken only at position 0 when overdue events exist.
        if (pageOffset != 0 || position > 0) {
            val overdueDiff = data.today

            // Mirrors AgendaPagerAdapter.submitEvents: event dates plus today and tomorrow, minus
            // anything before data.today, sorted, then cut to the first 14.
            val dates = data.eventsByDate?.keys?.toMutableSet()?.also { s ->
                s.addAll((0..1).map { LocalDate.now().plusDays(it.toLong()) })
            }?.filter { it >= overdueDiff }?.sorted()
            // getOrNull yields null when the position lies past the window, e.g. index 3 of a
            // 3-date list; that page then gets an empty header and no events.
            val page = dates.orEmpty().let { ListWindows.windowOf(it, 0, 14).getOrNull(datePagePosition) }

            val dayStr = if (page == null) "" else StringUtils.capitalize(
                DateFormatters.weekdayFormatter.format(page)
            ) ?: ""

            val dateStr = if (page == null) "" else {
                // Dates in the current year use the shorter format; dates in other years use the
                // format with the year.
                if (page.year == overdueDiff.year) StringUtils.capitalize(
                    DateFormatters.dateFormatter.format(page)
                )
                else StringUtils.capitalize(
                    DateFormatters.yearDateFormatter.format(page)
                )
            }

            binding.headerText.text = when {
                page == null -> ""
                // For today the header joins date, weekday and the today label with bullets.
                page == overdueDiff -> "$dateStr • $dayStr • ${context.getString(R.string.label_today)}"
                else -> "$dateStr • $dayStr"
            }

            val events = page?.let { data.eventsByDate?.get(it) } ?: emptyList()
            val lessons = page?.let { data.lessonsByDate?.get(it) }

            // false marks a date page; the overdue branch passes true and no lessons.
            listAdapter.submitEvents(data.viewOptions, events, false, lessons, selectedEventId)
        } else {
            binding.headerText.setText(R.string.task_overdue)
            listAdapter.submitEvents(data.viewOptions, data.overdue ?: emptyList(), true, null, selectedEventId)
        }
    }

    /**
     * Launched in the fragment's lifecycleScope, so the coroutine is cancelled when the fragment
     * is destroyed.
     */
    private fun onEventTapped(event: Event) {
        lifecycleScope.launch {
            eventsViewModel.markCompleted(event)
        }
    }

    /**
     * Each click posts a new ConsumableEvent, so repeated clicks on the same event still set a
     * distinct value.
     */
    private fun emitEventOpen(event: Event) {
        eventsViewModel.selectedItem.value = ConsumableEvent(event)
    }

    private fun emitEventEdit(event: Event) {
        eventsViewModel.editItem.value = ConsumableEvent(event)
    }

    private fun setEmptyVisibility(binding: FragmentAgendaPageBinding, itemCount: Int) {
        // Zero items shows the empty state; any item hides it.
        binding.emptyState.root.visibility = if (itemCount > 0) View.GONE else View.VISIBLE
    }

    /**
     * Requires the application to be MyApplication; the cast throws otherwise.
     */
    private fun createEventsFactory(): ViewModelProvider.Factory {
        val application = requireActivity().application
        val repository = (activity?.application as MyApplication).eventRepository

        return EventViewModelFactory(application, repository)
    }

    private fun createSharedFactory(): ViewModelProvider.Factory {
        val application = requireActivity().application
        val plannerRepository = (activity?.application as MyApplication).plannerRepository
        val eventRepository = (activity?.application as MyApplication).eventRepository

        return PlannerEventViewModelFactory(application, plannerRepository, eventRepository)
    }

    companion object
}
