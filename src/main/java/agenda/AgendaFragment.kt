/*
 * Shows the user's homework, exams and calendar reminders in one of three layouts: UPCOMING (a
 * list with a week pager above it), LIST (a list with a filter card) or BOARD (swipeable pages).
 * The data flows from several activity-scoped view models. Planner and timetable changes are
 * forwarded into AgendaViewModel and LessonsViewModel, whose outputs are combined and passed to
 * applyData. The list and pager adapters are filled from that combined data. Scrolling writes the
 * visible date and week offset back into AgendaViewModel, which drives the week pager and the
 * action bar subtitle. Item taps and action-sheet choices end in handleAction or the entity
 * editor.
 */
package agenda

import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.planner.viewmodel.MetadataBottomSheetDialogFragment as AttachmentsSheet
import com.bumptech.glide.Glide
import zalbevik.android.gradehelper.BaseFragment
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.metadata.ImageMetadataActivity
import zalbevik.android.gradehelper.realm.Reminder as CalendarEvent
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Exam
import zalbevik.android.gradehelper.realm.Homework
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.FragmentAgendaBinding
import decoration.HeaderItemDecoration
import app.dialog.ConfirmationDialog as DialogUtils
import navigation.EditorNavigation.open as openEntityEditor
import app.livedata.LiveDataCombiner.combineFive
import app.livedata.LiveDataCombiner.combineTwo
import app.livedata.debounce
import app.livedata.resolveAttributeData
import imaging.ImageTransitions
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjuster
import kotlinx.coroutines.launch
import app.navigation.AppCategory as ViewLayoutLabel
import pager.applyPageMargins
import pager.applyPageTransformer
import share.ShareHelper
import sheets.EventActionsBottomSheet as EventActionsSheet
import sheets.EventActionsBottomSheet.Action
import com.google.android.material.elevation.SurfaceColors
import app.timetable.TimetableUtils
import utils.ConsumableEvent
import util.ext.applyNavigationBarStyle
import util.ext.capitalizeFirst
import util.ext.isDarkMode
import util.ext.setPaddingBottom
import util.ext.setPaddingLeft
import util.ext.setPaddingRight
import util.ext.setPaddingTop
import util.ext.setWidth
import app.viewmodel.AgendaViewModel
import app.viewmodel.AgendaViewModel.ViewLayout
import app.viewmodel.AgendaViewModel.ViewOptions
import app.viewmodel.EventViewModelFactory as AgendaViewModelFactory
import app.viewmodel.LessonsViewModel
import app.viewmodel.SubjectViewModelFactory2 as LessonsViewModelFactory
import agenda.SettingsBottomSheetFragment as ViewOptionsSheet
import agenda.FilteringBottomSheetFragment as FilteringSheet
import app.viewmodel.PlannerEventViewModelFactory
import app.viewmodel.PlannerEventsViewModel
import app.viewmodel.PlannerViewModel4 as PlannerViewModel
import app.viewmodel.RepositoryViewModelFactory as PlannerViewModelFactory

/**
 * Most view access goes through viewBinding, so it must happen between onCreateView and
 * onDestroyView. Callbacks that can fire later use binding? instead and do nothing once the view
 * is gone.
 */
class AgendaFragment : BaseFragment() {

    private var binding: FragmentAgendaBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because binding is null then.
     */
    private val viewBinding: FragmentAgendaBinding get() = binding!!
    /**
     * True only when the inflated layout variant contains detailContainer, and false while no view
     * exists. This flag decides whether a tap selects an item in place or navigates to the editor.
     */
    private val hasBoardPager get() = binding?.detailContainer != null

    /**
     * activityViewModels shares one instance with the host activity and its other fragments. The
     * factory lambda runs only on first access and casts the application to MyApplication to reach
     * the repositories.
     */
    private val agendaViewModel: AgendaViewModel by activityViewModels {
        AgendaViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).eventRepository
        )
    }
    /**
     * Supplies the current planner and selected timetable that observeViewModels forwards into
     * agendaViewModel and lessonsViewModel.
     */
    private val plannerViewModel: PlannerViewModel by activityViewModels {
        PlannerViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).plannerRepository,
            (activity?.application as MyApplication).eventRepository,
            (activity?.application as MyApplication).timetableRepository,
            (activity?.application as MyApplication).collaborativeRepository,
            (activity?.application as MyApplication).lessonRepository,
            (activity?.application as MyApplication).holidayRepository
        )
    }
    /**
     * Its holidays and lessons with occurrences feed agendaViewModel, so agenda rows can include
     * lessons.
     */
    private val lessonsViewModel: LessonsViewModel by activityViewModels {
        LessonsViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).subjectRepository,
            (activity?.application as MyApplication).timetableRepository,
            (activity?.application as MyApplication).collaborativeRepository,
            (activity?.application as MyApplication).lessonRepository,
            (activity?.application as MyApplication).lessonOccurrenceRepository,
            (activity?.application as MyApplication).holidayRepository
        )
    }

    /**
     * Holds the selected event, which decides whether detailContainer is shown and which item the
     * list is given as selected.
     */
    private val eventsViewModel: PlannerEventsViewModel by activityViewModels {
        PlannerEventViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).plannerRepository,
            (activity?.application as MyApplication).eventRepository
        )
    }

    /**
     * Stays null until the first options arrive, so the first applyViewState call always counts as
     * a layout change.
     */
    private var currentLayout: ViewLayout? = null

    /**
     * Both formatters are built in onCreate and used by setSubtitle to show the month, or month
     * and year.
     */
    private lateinit var monthDateFormat: DateTimeFormatter
    private lateinit var monthAndYearDateFormat: DateTimeFormatter
    /**
     * Created once per fragment in onCreate, so it and its callbacks outlive view recreation; only
     * the RecyclerView it is attached to changes.
     */
    private lateinit var listAdapter: AgendaAdapter

    /**
     * Both pager adapters are rebuilt in every onCreateView.
     */
    private lateinit var weeksPagerAdapter: EventPagerAdapter
    private lateinit var boardPagerAdapter: AgendaPagerAdapter

    /**
     * Created with each view: a LayoutManager can't be attached to a second RecyclerView.
     */
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * The three colours are chosen in onCreateView from the surface levels for the current layout
     * and theme. They are also handed to listAdapter, and backgroundColor is reused by onResume
     * for the navigation bar.
     */
    @ColorInt
    private var backgroundColor: Int = 0
    @ColorInt
    private var accentColor: Int = 0
    @ColorInt
    private var cardColor: Int = 0

    /**
     * Moves a date back to the first day of the week from TimetableUtils, so week offsets in
     * scrollListener count whole weeks.
     */
    private lateinit var startOfWeekAdjuster: TemporalAdjuster

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)

        val context = requireContext()

        startOfWeekAdjuster = TimetableUtils.getStartOfWeek(context).firstDayOfWeekAdjuster()

        monthDateFormat = DateTimeFormatter.ofPattern("MMMM")
        monthAndYearDateFormat = DateTimeFormatter.ofPattern("MMMM yyyy")

        // Each callback turns an adapter gesture into view-model state. Taps and action clicks are
        // wrapped in ConsumableEvent and observed in observeViewModels.
        listAdapter = AgendaAdapter(requireContext()).apply {
            onEventClick = { agendaViewModel.selectedItem.value = ConsumableEvent(it) }
            onEventActionClick = { agendaViewModel.editItem.value = ConsumableEvent(it) }
            onCheckClick = { onToggleDone(it) }
            // The overdue row toggles the isShowingOverdue option rather than opening anything.
            onOverdueClick = { toggleFilterFlag() }
            // The adapter reports its item count after each change, and a count of zero shows the
            // empty state.
            onListChanged = { updateEmptyState(it) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.menu_agenda, menu)

        // LightingColorFilter multiplies each channel by black, which gives zero, then adds
        // colorToolbarTint. Every pixel's colour therefore becomes the tint while its alpha is
        // kept. For example, a grey icon pixel becomes exactly the toolbar tint.
        menu.findItem(R.id.action_filter).icon?.apply {
            val primaryColor = requireContext().resolveAttributeData(R.attr.colorToolbarTint)
            val filter = LightingColorFilter(Color.BLACK, primaryColor)
            colorFilter = filter
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAgendaBinding.inflate(inflater, container, false)
        // Must be created before the RecyclerView is configured below, which assigns this instance
        // to it.
        layoutManager = LinearLayoutManager(requireContext())
        // A FragmentStateAdapter can't be attached to a second ViewPager2 either.
        weeksPagerAdapter = EventPagerAdapter(requireActivity())
        // Uses childFragmentManager and the view lifecycle, so its page fragments belong to this
        // fragment's current view.
        boardPagerAdapter = AgendaPagerAdapter(childFragmentManager, viewLifecycleOwner.lifecycle)
        viewBinding.let {
            val context = it.root.context

            if (isTablet()) {
                it.root.setWidth(resources.getDimensionPixelSize(R.dimen.navigation_rail_width))
            }

            if (!isNavDrawerExpanded()) {
                it.root.setWidth(resources.getDimensionPixelSize(R.dimen.navigation_drawer_expanded_width))
            }

            // isBoardLayout reads the binding just inflated, so this choice follows the layout
            // variant. On the board, dark mode uses SURFACE_1, SURFACE_1 and SURFACE_0 for
            // background, accent and card, while light mode uses SURFACE_0, SURFACE_2 and
            // SURFACE_1.
            if (isBoardLayout) {
                backgroundColor = if (context.isDarkMode()) {
                    SurfaceColors.SURFACE_1.getColor(context)
                } else {
                    SurfaceColors.SURFACE_0.getColor(context)
                }
                accentColor = if (context.isDarkMode()) {
                    SurfaceColors.SURFACE_1.getColor(context)
                } else {
                    SurfaceColors.SURFACE_2.getColor(context)
                }
                cardColor = if (context.isDarkMode()) {
                    SurfaceColors.SURFACE_0.getColor(context)
                } else {
                    SurfaceColors.SURFACE_1.getColor(context)
                }
            } else {
                cardColor = SurfaceColors.SURFACE_1.getColor(context)
                backgroundColor = SurfaceColors.SURFACE_0.getColor(context)
            }

            it.root.setBackgroundColor(cardColor)

            it.selectionCard.setCardBackgroundColor(cardColor)
            it.selectionCard.setOnClickListener { v -> showFilterSheet(v) }

            it.headerBackground.setBackgroundColor(backgroundColor)
            it.boardPagerBackground?.setBackgroundColor(backgroundColor)
            // Both dividers fade from transparent at the top to backgroundColor at the bottom.
            it.divider.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.TRANSPARENT, backgroundColor))
            it.dividerBottom.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.TRANSPARENT, backgroundColor))

            // Hidden at first; it appears later if no planner is found or the adapter reports zero
            // items.
            it.emptyState.root.visibility = View.GONE

            // Runs in the fragment's lifecycleScope, not the view's, so the result may arrive
            // after the view is destroyed. Going through binding? means nothing happens in that
            // case.
            lifecycleScope.launch {
                if (plannerViewModel.fetchCurrentPlanner() == null) {
                    binding?.emptyState?.root?.visibility = View.VISIBLE
                }
            }

            it.emptyState.apply {
                title.setText(R.string.label_no_events)
                subtitle.setText(R.string.agenda_empty_subtitle)

                Glide.with(icon)
                    .load(R.drawable.ic_set_error_state_03)
                    .transition(ImageTransitions.defaultTransition())
                    .into(icon)
            }

            // The header decoration reads header positions from listAdapter, so it must use the
            // same adapter set just above.
            it.recyclerView.apply {
                adapter = listAdapter
                setHasFixedSize(true)
                layoutManager = this@AgendaFragment.layoutManager
                addOnScrollListener(scrollListener)
                addItemDecoration(HeaderItemDecoration(this, listAdapter))
            }

            // These colours are passed on after being computed above.
            listAdapter.backgroundColor = backgroundColor
            listAdapter.accentColor = accentColor
            listAdapter.lessonColor = cardColor
            listAdapter.highlightColor = context.resolveAttributeData(R.attr.colorPrimaryContainer)

            it.weeksPager.apply {
                adapter = weeksPagerAdapter
                // Page 0 is the current week, matching the zero offset that scrollListener emits
                // for dates in this week.
                setCurrentItem(0, false)
            }

            it.boardPager.apply {
                adapter = boardPagerAdapter
                // Keeps three pages on each side of the current one alive, so nearby board pages
                // are not rebuilt while swiping.
                offscreenPageLimit = 3
                applyPageMargins(this, 20, 20, 0)
                applyPageTransformer(this)
            }

            it.boardPagerDots.attachTo(it.boardPager)

            // Initial paddings and margins, to which the window insets are added
            val initialPaddingTop = it.root.paddingTop
            // The initial values are captured once, outside the listener, so every inset dispatch
            // adds to the original value instead of to the previous result. For example, a top
            // padding of 16 and a status bar of 24 always gives 40, even when the insets are
            // dispatched again.
            val initialPaddingBottom = it.recyclerView.paddingBottom
            val initialPaddingLeft = it.boardPager.paddingLeft
            val initialPaddingRight = it.boardPager.paddingRight
            val initialPaddingBottom_bp = it.boardPager.paddingBottom
            val initialSelMarginLeft = (it.selectionCard.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
            val initialSelMarginRight = (it.selectionCard.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
            val initialSelMarginBottom = (it.selectionCard.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
            val initialDotsMarginBottom = (it.boardPagerDots.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
            // Top and bottom come from the system bars, left and right from the navigation bar
            // only. The insets are returned unconsumed, so child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(it.root) { v, windowInsets ->
                val entityTop = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top
                val entityBottom = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
                val entityLeft = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).left
                val entityRight = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).right

                v.setPaddingTop(initialPaddingTop + entityTop)

                viewBinding.recyclerView.setPaddingBottom(initialPaddingBottom + entityBottom)
                (viewBinding.recyclerView.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    leftMargin = entityLeft
                    rightMargin = entityRight
                }

                viewBinding.boardPager.setPaddingLeft(initialPaddingLeft + entityLeft)
                viewBinding.boardPager.setPaddingRight(initialPaddingRight + entityRight)
                viewBinding.boardPager.setPaddingBottom(initialPaddingBottom_bp + entityBottom)

                (viewBinding.selectionCard.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    bottomMargin = initialSelMarginBottom + entityBottom
                    leftMargin = initialSelMarginLeft + entityLeft
                    rightMargin = initialSelMarginRight + entityRight
                }

                (viewBinding.boardPagerDots.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    bottomMargin = initialDotsMarginBottom + entityBottom
                }

                windowInsets
            }
        }

        // Observers use viewLifecycleOwner, so they are registered again for each new view and
        // removed with it.
        observeViewModels()

        return viewBinding
            .root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view hierarchy, while the adapters and view models live on. Late callbacks
        // then find binding null.
        binding = null
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.action_picture_attachments -> {
                startActivity(Intent(activity, ImageMetadataActivity::class.java))
                true
            }
            R.id.action_filter -> {
                ViewOptionsSheet()
                    .show(childFragmentManager, ViewOptionsSheet::class.simpleName)
                true
            }
            // On the board, "today" is page 0. In the list layouts, the scroll is posted so it
            // runs after any layout already pending.
            R.id.action_today -> {
                if (currentLayout == ViewLayout.BOARD) {
                    viewBinding.boardPager.setCurrentItem(0, false)
                } else {
                    viewBinding.recyclerView.post { scrollToTopNow() }
                }
                true
            }
            else -> false
        }
    }

    override fun onResume() {
        super.onResume()
        // Relies on backgroundColor, which is set in onCreateView, so it matches the current
        // layout.
        activity?.applyNavigationBarStyle(true, backgroundColor)
    }

    /**
     * Reads agendaViewModel.today, which scrollListener and scrollToDate keep set to the date
     * being shown.
     */
    val selectedDate: LocalDate?
        get() = agendaViewModel.today.value

    /**
     * Board styling applies when the layout variant has the detail pane or the device counts as a
     * tablet, even if the pane is missing.
     */
    override val isBoardLayout: Boolean get() {
        return hasBoardPager || isTablet()
    }

    private fun observeViewModels() {
        // A planner or timetable change is forwarded into both view models, so their derived data
        // stay based on the same planner and timetable.
        plannerViewModel.plannerLiveData.observe(viewLifecycleOwner) {
            agendaViewModel.setPlanner(it)
            lessonsViewModel.setPlanner(it)
        }
        plannerViewModel.selectedTimetableLive.observe(viewLifecycleOwner) {
            agendaViewModel.setTimetable(it)
            lessonsViewModel.setTimetable(it)
        }

        lessonsViewModel.holidays.observe(viewLifecycleOwner) { agendaViewModel.setHolidays(it) }
        lessonsViewModel.lessonsWithOccurrences.observe(viewLifecycleOwner) { agendaViewModel.setLessons(it) }

        agendaViewModel.selectedItem.observe(viewLifecycleOwner) { onOpenEntity(it) }
        agendaViewModel.editItem.observe(viewLifecycleOwner) { onEditEntity(it) }

        // A null from any of the five sources is replaced by an empty default, so applyData always
        // gets complete data. The combined value goes through debounce(50L) before being applied.
        combineFive(
            agendaViewModel.options,
            agendaViewModel.visibleTasks,
            agendaViewModel.timetableByDate,
            agendaViewModel.upcomingTasks,
            eventsViewModel.eventSelectionLiveData
        ) { options, eventsByDate, lessonsByDate, overdue, selectedEvent ->
            CombinedAgendaListData(
                options ?: ViewOptions(),
                eventsByDate ?: emptyMap(),
                lessonsByDate ?: emptyMap(),
                overdue ?: emptyList(),
                selectedEvent
            )
        }.debounce(50L).observe(viewLifecycleOwner) { applyData(it) }

        // A date request from the view model scrolls the list to that date and also sets today.
        agendaViewModel.selectedDate.observe(viewLifecycleOwner) { scrollToDate(it) }
        agendaViewModel.options.observe(viewLifecycleOwner) { applyViewState(it) }

        // The subtitle depends on both the layout and the visible date, so the two are paired and
        // only the settled value reaches onDateSelected.
        combineTwo(agendaViewModel.options, agendaViewModel.today) { options, date -> pairStateDate(options, date) }
            .debounce(100L)
            .observe(viewLifecycleOwner) { onDateSelected(it) }

        // The page-index flow is collected only while the view is at least STARTED. Collection
        // stops below that state and restarts on return.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                agendaViewModel.pageIndex.collect { binding?.weeksPager?.setCurrentItem(it, true) }
            }
        }
    }

    private fun applyData(data: CombinedAgendaListData) {
        // The selected event id reaches the list only in the layout with a detail pane; otherwise
        // the list gets null.
        listAdapter.submitAgenda(
            data.viewOptions,
            data.eventsByDate,
            data.lessonsByDate,
            data.overdue,
            if (hasBoardPager) data.selectedEvent?.id else null
        )
        // The board adapter gets the same events and overdue items, plus the detail-pane flag.
        boardPagerAdapter.submitEvents(data.eventsByDate, data.overdue, hasBoardPager)
        // The detail pane, where present, is visible exactly when an event is selected.
        viewBinding.detailContainer?.visibility = if (data.selectedEvent == null) View.GONE else View.VISIBLE
    }

    private fun onOpenEntity(item: ConsumableEvent<Event>) {
        // The event is opened only when getContentIfNotHandled returns content; a null result
        // opens nothing.
        item.getContentIfNotHandled()?.let { openEntity(it) }
    }

    private fun onEditEntity(item: ConsumableEvent<Event>) {
        item.getContentIfNotHandled()?.let { openEditor(it) }
    }

    private fun scrollToDate(data: ConsumableEvent<LocalDate>) {
        // First matching position wins, found by a linear scan over every adapter item. If no item
        // carries the date, today is still set but the list does not move.
        data.getContentIfNotHandled()
            ?.also { agendaViewModel.today.value = it }
            ?.let { date ->
                (0 until listAdapter.itemCount)
                    .find { listAdapter.getDateForPosition(it) == date }
                    ?.let { scrollToPosition(it) }
            }
    }

    private fun scrollToPosition(position: Int) {
        // Posted so the jump happens after any pending layout; the offset of 0 puts the item at
        // the top edge.
        viewBinding.recyclerView.post { layoutManager.scrollToPositionWithOffset(position, 0) }
    }

    private fun applyViewState(combinedData: ViewOptions) {
        // The jump to top happens only when the layout actually changes, not on every options
        // update. In UPCOMING it waits 300 ms before scrolling.
        val first = currentLayout != combinedData.layout
        if (first) {
            currentLayout = combinedData.layout
            if (combinedData.layout == ViewLayout.UPCOMING) {
                viewBinding.recyclerView.postDelayed({ scrollToTopNow() }, 300L)
            }
        }
        // Each branch sets the visibility of all seven views, so switching layouts leaves none
        // from the previous one showing.
        when (combinedData.layout) {
            ViewLayout.UPCOMING -> {
                viewBinding.apply {
                    recyclerView.visibility = View.VISIBLE
                    weeksPager.visibility = View.VISIBLE
                    selectionCard.visibility = View.GONE
                    divider.visibility = View.GONE
                    boardPager.visibility = View.GONE
                    boardPagerDots.visibility = View.GONE
                    dividerBottom.visibility = View.GONE
                }
                // UPCOMING shows the month of the visible date as the action bar subtitle; the
                // other two layouts clear it through setActionBarTitle.
                selectedDate?.let { updateSubtitleLater(it) }
            }
            ViewLayout.LIST -> {
                viewBinding.apply {
                    recyclerView.visibility = View.VISIBLE
                    weeksPager.visibility = View.GONE
                    selectionCard.visibility = View.VISIBLE
                    divider.visibility = View.VISIBLE
                    boardPager.visibility = View.GONE
                    boardPagerDots.visibility = View.GONE
                    dividerBottom.visibility = View.GONE
                    // In LIST, the in-layout subtitle shows the label of the active filtering
                    // option.
                    subtitle.setText(combinedData.filtering.labelRes)
                }
                setActionBarTitle(ViewLayoutLabel.AGENDA.labelRes)
            }
            ViewLayout.BOARD -> {
                viewBinding.apply {
                    recyclerView.visibility = View.GONE
                    weeksPager.visibility = View.GONE
                    selectionCard.visibility = View.GONE
                    divider.visibility = View.GONE
                    boardPager.visibility = View.VISIBLE
                    boardPagerDots.visibility = View.VISIBLE
                    dividerBottom.visibility = View.VISIBLE
                }
                setActionBarTitle(ViewLayoutLabel.AGENDA.labelRes)
            }
        }
    }

    private fun scrollToTopNow() {
        layoutManager.scrollToPositionWithOffset(0, 0)
    }

    /**
     * Each scroll takes the header above the first visible row as the current date, falling back
     * to now. It then publishes that date and its week offset. For example, with weeks starting
     * Monday and a visible date in next week, both dates snap to their Mondays and WEEKS.between
     * gives 1. Dates in earlier weeks give negative offsets.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val position = layoutManager.findFirstVisibleItemPosition()
            val headerPosition = listAdapter.findHeaderPosition(position)

            // When the header position has no date, the current date is used.
            val date = listAdapter.getDateForPosition(headerPosition) ?: LocalDate.now()
            // Setting today also feeds the options-and-date pair, which updates the subtitle in
            // UPCOMING.
            agendaViewModel.today.value = date
            // Week offset of the visible date relative to the current week
            agendaViewModel.emitPageIndex(
                ChronoUnit.WEEKS.between(
                    LocalDate.now().with(startOfWeekAdjuster),
                    date.with(startOfWeekAdjuster)
                ).toInt()
            )
        }
    }

    private fun pairStateDate(options: ViewOptions?, date: LocalDate?) = CombinedViewOptionsAndSelectedDate(options, date)

    /**
     * Only UPCOMING shows a date subtitle; other layouts leave it as setActionBarTitle cleared it.
     */
    private fun onDateSelected(combinedData: CombinedViewOptionsAndSelectedDate) {
        if (combinedData.viewOptions?.layout == ViewLayout.UPCOMING) {
            combinedData.selectedDate
                ?.let { updateSubtitleLater(it) }
        }
    }

    private fun updateSubtitleLater(date: LocalDate) {
        // Posted onto the root view so the subtitle is written after the current frame, and
        // skipped when the view is gone.
        binding?.root?.post { setSubtitle(date) }
    }

    /**
     * A date in the current year shows only the month name, while any other year adds the year.
     * Nothing happens if the activity has no support action bar.
     */
    private fun setSubtitle(today: LocalDate) = actionBar?.let {
        val isForCurrentYear = today.year == LocalDate.now().year
        val formattedDate = if (isForCurrentYear) monthDateFormat.format(today) else monthAndYearDateFormat.format(today)
        it.subtitle = formattedDate.capitalizeFirst()
    }

    private fun setActionBarTitle(title: Int) {
        // Posted for the same reason as the subtitle, so the title is set after the current frame.
        // LIST and BOARD show no month, so the one UPCOMING set is cleared.
        binding?.root?.post { actionBar?.setTitle(title); actionBar?.subtitle = null }
    }

    private val actionBar get() = (activity as? AppCompatActivity)?.supportActionBar

    private fun openEditor(event: Event) {
        // Shown in the activity's fragment manager, not childFragmentManager, and the chosen
        // action comes back through editorListener.
        EventActionsSheet().apply {
            setEvent(event)
            setOnActionSelectedListener(editorListener)
        }.show(requireActivity().supportFragmentManager, EventActionsSheet::class.simpleName)
    }

    private val editorListener: (Event, Action) -> Unit = { event, action ->
        handleAction(event, action)
    }

    private fun toggleFilterFlag() {
        // Falls back to default ViewOptions when none are set yet, then flips only the overdue
        // flag.
        val current = agendaViewModel.options.value ?: ViewOptions()
        agendaViewModel.updateOptions(current.copy(isShowingOverdue = !current.isShowingOverdue))
    }

    private fun onToggleDone(event: Event) {
        // Unlike the DONE action in handleAction, this ignores the returned result and shows no
        // error.
        lifecycleScope.launch { agendaViewModel.markCompleted(event) }
    }

    private fun updateEmptyState(count: Int) {
        // Zero items shows the empty state; any positive count hides it.
        binding?.emptyState?.root?.visibility = if (count > 0) View.GONE else View.VISIBLE
    }

    private fun showFilterSheet(v: View) {
        FilteringSheet().show(childFragmentManager, FilteringSheet::class.simpleName)
    }

    private fun openEntity(event: Event) {
        // Without a detail pane, the editor opens with the entity id and a type code. With a pane,
        // the event is selected in eventsViewModel, and applyData then shows the pane.
        if (viewBinding.detailContainer == null) {
            openEntityEditor(this@AgendaFragment, Bundle().also {
                it.putString("entity_id", event.id)
                // The when has no else, so it compiles only if Homework, Exam and CalendarEvent
                // cover every Event subtype. Each subtype gets its own fixed code.
                it.putInt("entity_type", when (event) {
                    is Homework -> 4
                    is Exam -> 5
                    is CalendarEvent -> 6
                })
            })
        } else {
            eventsViewModel.selectEvent(event.id)
        }
    }

    private fun handleAction(event: Event, action: Action) {
        when (action) {
            // A false result from markCompleted shows a short error toast.
            Action.DONE -> lifecycleScope.launch {
                if (!agendaViewModel.markCompleted(event)) {
                    Toast.makeText(activity, R.string.message_error, Toast.LENGTH_SHORT).show()
                }
            }
            Action.SHARE -> ShareHelper.share(listOf(event), requireContext())
            Action.EDIT ->
                openEntityEditor(this@AgendaFragment, Bundle().also {
                    it.putString("entity_id", event.id)
                    it.putInt("entity_type", when (event) {
                        is Homework -> 4
                        is Exam -> 5
                        is CalendarEvent -> 6
                    })
                })
            // Deletion waits for confirmation. The message depends on the event type, the dialog
            // is dismissed first, and then the delete runs in a coroutine.
            Action.DELETE -> DialogUtils.create(requireContext(),
                icon = R.drawable.ic_delete_outline,
                title = R.string.homework_delete_dialog_title,
                message = when (event) {
                    is Homework -> R.string.homework_delete_dialog_content
                    is Exam -> R.string.test_delete_dialog_content
                    is CalendarEvent -> R.string.event_delete_dialog_content
                },
                positive = R.string.label_delete,
                onPositive = { dialog ->
                    dialog.dismiss()
                    lifecycleScope.launch { agendaViewModel.deleteItem(event) }
                },
                negative = R.string.label_cancel,
                cancelable = true
            ).show()
            // Like DONE, a false result shows the error toast instead of failing silently.
            Action.ARCHIVE -> lifecycleScope.launch {
                if (!agendaViewModel.toggleArchived(event)) {
                    Toast.makeText(activity, R.string.message_error, Toast.LENGTH_SHORT).show()
                }
            }
            Action.ATTACHMENTS -> {
                val dialog = AttachmentsSheet()
                // The attachments sheet finds its event through the event_id argument.
                dialog.arguments = bundleOf("event_id" to event.id)
                dialog.show(childFragmentManager, AttachmentsSheet::class.simpleName)
            }
        }
    }
}
