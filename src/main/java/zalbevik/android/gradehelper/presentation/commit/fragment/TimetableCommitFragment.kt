/*
 * Shows an editable form for one timetable's settings and keeps it in step with an activity-scoped
 * TimetableViewModel. Each LiveData observer copies a view model value into a view, and each
 * picker or dialog sends the user's choice back through a view model setter. The host talks to the
 * fragment through fragment results on the activity's fragment manager: "action_key" with action 1
 * triggers validation and save, and "color_key" delivers a picked color. The fragment also
 * publishes "scroll_y_key" and "show_commit_button_key" results. Deleting, leaving and removing a
 * member each run in lifecycleScope behind a progress dialog, and the first two finish the
 * activity on success.
 */
package zalbevik.android.gradehelper.presentation.commit.fragment

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.elevation.SurfaceColors
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.TimetableCommitBinding
import app.dialog.ConfirmationDialog as DialogHelper
import aj.TodayCircleDrawable as ColorBackground
import util.ext.applyBackgroundColor
import util.ext.capitalizeFirst
import util.ext.setPaddingBottom
import util.ext.setPaddingLeft
import util.ext.setPaddingRight
import util.ext.showKeyboard
import util.ext.toEpochMillis
import util.ext.toLocalDate
import util.ext.utcCalendar
import app.timetable.TimetableUtils
import app.collaborative.CollaborativeTimetableCreateInvitationBottomSheetFragment
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.text.MessageFormat
import kotlinx.coroutines.launch
import picker.NumberPickerDialog
import vj.DialogFactory
import app.repository.AuthRepository
import theme.AppTheme as theme
import app.viewmodel.TimetableViewModel
import app.viewmodel.TimetableViewModelFactory
import collab.timetable.views.DestructiveButton
import collab.timetable.views.MembersView

/**
 * Saving is triggered only through the "action_key" fragment result with action 1, and the save
 * logic lives in saveTimetable at the end of this class.
 */
class TimetableCommitFragment : BaseCommitFragment() {
    companion object

    /**
     * Backing field for view binding; it is non-null only between onCreateView and onDestroyView.
     */
    private var _binding: TimetableCommitBinding? = null
    /**
     * The !! throws NullPointerException if a callback reaches binding after onDestroyView has
     * cleared it, so binding must only be used while the view exists.
     */
    private val binding get() = _binding!!

    /**
     * Set in onCreate, which always runs before onCreateView, so the Compose content that collects
     * authRepository.user finds it initialized.
     */
    lateinit var authRepository: AuthRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        authRepository = (requireContext().applicationContext as MyApplication).authRepository
        // The timetable to edit ("entity_id", as CommitActivity hands it on).
        if (savedInstanceState == null) {
            // Loading only when there is no saved state means a recreation, such as a rotation,
            // does not call loadTimetable again over the state the activity-scoped view model
            // already holds.
            arguments?.getString("entity_id")?.let { timetableViewModel.loadTimetable(it) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = TimetableCommitBinding.inflate(inflater, container, false)
        val rootView = binding.root

        // The clickable rows get the slightly raised SURFACE_1 tone so they stand out against the
        // SURFACE_0 background set on the root and scroll view below.
        listOf(
            binding.btnName,
            binding.btnColor,
            binding.btnStartDate,
            binding.btnEndDate,
            binding.btnNumberOfWeeks,
            binding.btnStartWeek,
            binding.btnNumberOfDays,
            binding.btnStartDay,
            binding.btnDays,
            binding.btnNumberOfPeriods,
            binding.btnWeekNames
        ).forEach { button ->
            button.applyBackgroundColor(surfaceColorLow)
        }

        // Passes the current value of hourDurationLiveDataAlt, the same LiveData whose observer
        // paints colorPreview, so the dialog opens on the color being shown. It may be null before
        // the first emission.
        binding.btnColor.setOnClickListener { showDialog(timetableViewModel.hourDurationLiveDataAlt.value) }
        binding.btnNumberOfWeeks.setOnClickListener { showNumberOfWeeksPicker() }
        binding.btnStartWeek.setOnClickListener { showStartWeekPicker() }
        binding.btnNumberOfDays.setOnClickListener { showNumberOfDaysPicker() }
        binding.btnStartDay.setOnClickListener { showStartDayPicker() }
        binding.btnDays.setOnClickListener { showDaysPicker() }
        binding.btnNumberOfPeriods.setOnClickListener { showNumberOfPeriodsPicker() }
        binding.btnStartDate.setOnClickListener { showStartDate() }

        binding.btnEndDate.setOnClickListener {
            showEndDatePicker()
        }

        // Long-pressing a date row clears that date to null. Returning true consumes the event, so
        // the normal click that would open the picker does not also fire.
        binding.btnStartDate.setOnLongClickListener {
            timetableViewModel.setStartDate(null)
            true
        }
        binding.btnEndDate.setOnLongClickListener {
            timetableViewModel.setEndDate(null)
            true
        }

        binding.btnWeekNames.setOnClickListener { goToOccurrence() }

        // Empties the name field and then shows the keyboard on it, so the user can type a new
        // name at once.
        binding.btnClearName.setOnClickListener {
            binding.etName.setText("")
            val etName = binding.etName
            etName.showKeyboard()
        }

        binding.composeCommit.setContent {
            theme {
                // Tapping the members view opens the invitation sheet for the current timetable's
                // id.
                MembersView { showTimetableUsers() }
            }
        }
        binding.composeMembers.setContent {
            theme {
                // Three sources are combined here: the loaded timetable, the collaborative flag
                // and the signed-in user, and Compose recomposes when any of them changes.
                val timetable by timetableViewModel.timetableLiveDataByName.observeAsState()
                val isCollaborative by timetableViewModel.unusedTimetablesLiveData.observeAsState(false)
                val user by authRepository.user.collectAsState()
                val uid = user?.uid
                // Only true when a user is signed in, the timetable is a CollaborativeTimetable,
                // and isOwner(uid) returns true. A plain timetable or a null user gives false.
                val isOwner = uid != null && (timetable as? CollaborativeTimetable)?.isOwner(uid) == true
                // Members of a shared timetable can only leave it, its owner can delete it
                val showDelete = !(isCollaborative && !isOwner)

                // Worked cases: not collaborative gives Delete; collaborative and owner gives
                // Delete; collaborative and not owner gives Quit.
                Column {
                    if (showDelete) {
                        DestructiveButton(
                            Modifier.padding(horizontal = 12.dp),
                            stringResource(R.string.timetable_commit_delete),
                            { showDeleteDialog() }
                        )
                    } else {
                        DestructiveButton(
                            Modifier.padding(horizontal = 12.dp).padding(bottom = 2.dp),
                            stringResource(R.string.timetable_commit_quit),
                            { showQuitDialog() }
                        )
                    }
                }
            }
        }

        rootView.setBackgroundColor(surfaceColor)

        val scrollView = binding.scrollView
        scrollView.setBackgroundColor(surfaceColor)
        // Every scroll change republishes the offset as a "scroll_y_key" fragment result, so the
        // host always holds the latest position.
        scrollView.setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
            saveScrollY(
                scrollY
            )
        }

        // Registered on the activity's fragment manager but bound to viewLifecycleOwner, so the
        // listener is removed when this view is destroyed and a result never reaches a null
        // binding.
        activity?.supportFragmentManager?.setFragmentResultListener(
            "action_key",
            viewLifecycleOwner
        ) { _, bundle ->
            val closeActivity = bundle.getBoolean("close_activity", true)
            // getInt returns 0 when "action" is absent, and 0 matches no branch. A missing
            // "close_activity" defaults to true, so the activity closes after saving.
            val action = bundle.getInt("action")

            when (action) {
                1 -> {
                    // The keyboard is hidden before the suspend save starts, so it is not left
                    // open over a closing screen or an error toast.
                    hideKeyboard()
                    lifecycleScope.launch {
                        saveTimetable(
                            1,
                            closeActivity
                        )
                    }
                }
            }
        }

        // Receives the color chosen in the color dialog and stores it. The hourDurationLiveDataAlt
        // observer then repaints the preview.
        activity?.supportFragmentManager?.setFragmentResultListener(
            "color_key",
            viewLifecycleOwner
        ) { _, bundle ->
            timetableViewModel.setColor(bundle.getInt("color"))
        }

        // Answers every start-dismiss request at once with an empty positive result, so that
        // confirmation flow goes ahead without asking the user.
        activity?.supportFragmentManager?.setFragmentResultListener(
            "action_flow_start_dismiss_user_confirmation",
            viewLifecycleOwner
        ) { _, _ ->
            activity?.supportFragmentManager?.setFragmentResult(
                "action_flow_positive_dismiss_user_confirmation", bundleOf()
            )
        }

        // The base paddings are captured once, outside the listener, so repeated inset dispatches
        // add to the original values instead of stacking. Example: base bottom 16 and IME 300
        // gives 316; when the keyboard closes it gives 16 again.
        val initialPaddingLeft = scrollView.paddingLeft
        val initialPaddingRight = scrollView.paddingRight
        val initialPaddingBottom = scrollView.paddingBottom

        ViewCompat.setOnApplyWindowInsetsListener(scrollView) { view, insets ->
            val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val systemLeft = insets.getInsets(WindowInsetsCompat.Type.systemBars()).left
            val systemRight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).right

            view.setPaddingLeft(initialPaddingLeft + systemLeft)
            view.setPaddingRight(initialPaddingRight + systemRight)
            view.setPaddingBottom(initialPaddingBottom + imeBottom)

            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        observeViewModel()

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Each resume asks the host to show its commit button and republishes the current scroll
        // offset, so the host has it even if no scroll happened since.
        activity?.supportFragmentManager?.setFragmentResult("show_commit_button_key", Bundle())
        saveScrollY(binding.scrollView.scrollY)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view binding. Observers bound to viewLifecycleOwner have already stopped by
        // this point.
        _binding = null
    }

    //region Properties

    val surfaceColor: Int
        get() = SurfaceColors.SURFACE_0.getColor(requireContext())

    /**
     * Both color getters call requireContext, so they are only valid while the fragment is
     * attached. Here they are used from onCreateView and the button loop.
     */
    val surfaceColorLow: Int
        get() = SurfaceColors.SURFACE_1.getColor(requireContext())

    //endregion

    //region Date utils

    private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)

    //endregion Date utils

    //region ViewModels

    val timetableViewModel: TimetableViewModel by activityViewModels {
        // Built lazily on first access. Because the view model is scoped with activityViewModels,
        // every fragment of the same activity shares one instance and its state, and this factory
        // runs only if no instance exists yet.
        val application = requireActivity().application
        TimetableViewModelFactory(
            application,
            (activity?.application as MyApplication).plannerRepository,
            (activity?.application as MyApplication).timetableRepository,
            (activity?.application as MyApplication).collaborativeRepository,
            (activity?.application as MyApplication).holidayRepository
        )
    }

    /**
     * Called from onCreateView. Every observer is bound to viewLifecycleOwner, so binding is only
     * touched while the view exists, and a recreated view registers a fresh set.
     */
    private fun observeViewModel() {
        // The same LiveData also feeds isCollaborative in the members Compose block. Here it shows
        // or hides the whole form together with the members view.
        timetableViewModel.unusedTimetablesLiveData.observe(
            viewLifecycleOwner, Observer { isVisible ->
                binding.scrollForm.visibility = if (isVisible) View.VISIBLE else View.GONE
                binding.composeCommit.visibility = if (isVisible) View.VISIBLE else View.GONE
            }
        )

        // All three labels are hidden first, then the type turns some back on. SHIFT shows week
        // names and start day; every other type shows number of weeks and start day. So start day
        // is visible for any type.
        timetableViewModel.typeLiveData.observe(
            viewLifecycleOwner, Observer { type ->
                binding.btnNumberOfWeeksLabel.visibility = View.GONE
                binding.btnWeekNamesLabel.visibility = View.GONE
                binding.btnStartDayLabel.visibility = View.GONE
                when (type) {
                    Timetable.Type.SHIFT -> {
                        binding.btnWeekNamesLabel.visibility = View.VISIBLE
                        binding.btnStartDayLabel.visibility = View.VISIBLE
                    }
                    else -> {
                        binding.btnNumberOfWeeksLabel.visibility = View.VISIBLE
                        binding.btnStartDayLabel.visibility = View.VISIBLE
                    }
                }
            }
        )

        // Number of periods and number of days are shown only for PERIOD; every other mode leaves
        // both hidden.
        timetableViewModel.timeModeLiveData.observe(
            viewLifecycleOwner, Observer { timeMode ->
                binding.btnNumberOfPeriodsLabel.visibility = View.GONE
                binding.btnNumberOfDaysLabel.visibility = View.GONE
                when (timeMode) {
                    Timetable.DurationUnit.PERIOD -> {
                        binding.btnNumberOfPeriodsLabel.visibility = View.VISIBLE
                        binding.btnNumberOfDaysLabel.visibility = View.VISIBLE
                    }
                    else -> {}
                }
            }
        )

        // Each emission replaces whatever is in the name field with the view model's name.
        timetableViewModel.timetableNameLiveData.observe(
            viewLifecycleOwner, Observer { name ->
                binding.etName.setText(name)
            }
        )

        timetableViewModel.hourDurationLiveDataAlt.observe(
            viewLifecycleOwner, Observer { defaultColor ->
                binding.colorPreview.background = ColorBackground(defaultColor)
            }
        )

        // A null start date shows the "not set" text. The same null is what a long press on the
        // start date row stores.
        timetableViewModel.selectedDateLiveData.observe(
            viewLifecycleOwner, Observer { date ->
                val d = date
                if (d == null) {
                    binding.tvStartDate.text = getString(R.string.term_date_not_set)
                } else {
                    binding.tvStartDate.text = dateFormatter.format(d)
                }
            }
        )

        // The end date row shows shiftStartDayLiveData, and showEndDatePicker opens on that same
        // value.
        timetableViewModel.shiftStartDayLiveData.observe(
            viewLifecycleOwner, Observer { date ->
                binding.tvEndDate.text = date?.let { dateFormatter.format(it) } ?: getString(R.string.term_date_not_set)
            }
        )

        timetableViewModel.weeksCountLiveData.observe(
            viewLifecycleOwner, Observer { count ->
                binding.tvNumberOfWeeks.text = count.toString()
            }
        )

        timetableViewModel.shiftLengthLiveData.observe(
            viewLifecycleOwner, Observer { current ->
                binding.tvNumberOfDays.text = current.toString()
            }
        )

        timetableViewModel.hourDurationLiveData.observe(
            viewLifecycleOwner, Observer { count ->
                binding.tvNumberOfPeriods.text = count.toString()
            }
        )

        // periodLengthLiveData holds a date, shown in the start week row and used as the initial
        // selection in showStartDayPicker.
        timetableViewModel.periodLengthLiveData.observe(
            viewLifecycleOwner, Observer { date ->
                binding.tvStartWeek.text = dateFormatter.format(date)
            }
        )

        // Walks the seven days in the user's week order and lists only the selected ones. Example:
        // a week starting Monday with {SUNDAY, WEDNESDAY} selected gives "Wed, Sun" in English.
        timetableViewModel.daysOfWeekLiveData.observe(
            viewLifecycleOwner, Observer { days ->
                val firstDayOfWeek = TimetableUtils.getStartOfWeek(requireContext())
                val startOfWeek = LocalDate.now().with(firstDayOfWeek.firstDayOfWeekAdjuster())
                val display = StringBuilder()
                for (i in 0L until 7L) {
                    val dayOfWeek = startOfWeek.plusDays(i).dayOfWeek
                    if (days.contains(dayOfWeek)) {
                        if (display.isNotEmpty()) display.append(", ")
                        val dayText = dayOfWeek.getDisplayName(
                            TextStyle.SHORT,
                            MyApplication.getLocale(requireContext())
                        ).capitalizeFirst()
                        display.append(dayText)
                    }
                }
                binding.tvDays.text = display.toString()
            }
        )

        // Scans week by week from today and shows the label of the first week whose computed index
        // is zero or more. The text stays empty if any state field is null or no such week is
        // found.
        timetableViewModel.timetableUiStateLiveData.observe(
            viewLifecycleOwner, Observer { state ->
                val firstDayOfWeek = TimetableUtils.getStartOfWeek(requireContext())
                val numberOfWeeks = state.numberOfWeeks
                val startDate = state.startWeekDate
                val startWeek = state.startWeek
                val holidays = state.holidays
                var occurrenceText = ""

                if (numberOfWeeks != null && startDate != null && startWeek != null && holidays != null) {
                    // startWeek and numberOfWeeks are converted with toInt before being passed to
                    // computeWeekIndex and formatWeekLabel.
                    val startWeekValue = startWeek.toInt()
                    val weekCount = numberOfWeeks.toInt()
                    val now = LocalDate.now()

                    // Look up to ten years ahead for the next occurrence
                    for (i in 0L until 520L) {
                        val target = now.plusWeeks(i)
                        val weekNumber =
                            TimetableUtils.computeWeekIndex(
                                target,
                                startDate,
                                startWeekValue,
                                weekCount,
                                firstDayOfWeek,
                                holidays
                            )
                        if (weekNumber >= 0) {
                            occurrenceText = TimetableUtils.formatWeekLabel(
                                requireContext(),
                                weekNumber,
                                weekCount
                            )
                            break
                        }
                    }
                }

                binding.tvOccurrence.text = occurrenceText
            }
        )
    }

    //endregion

    private fun showTimetableUsers() {
        // The value named uid is the timetable's id. Without a loaded timetable the method shows
        // an error toast and opens nothing.
        val timetable = timetableViewModel.timetableLiveDataByName.value
        val uid = timetable?.id ?: run {
            Toast.makeText(activity, R.string.message_error, Toast.LENGTH_SHORT).show()
            return
        }

        val invitationFragment = CollaborativeTimetableCreateInvitationBottomSheetFragment()
        invitationFragment.launchInvitationRequest(uid)
        invitationFragment.show(childFragmentManager, CollaborativeTimetableCreateInvitationBottomSheetFragment::class.simpleName)
    }

    private fun showNumberOfWeeksPicker() {
        // Offers 1 to 4 weeks. The tapped index maps back through the range, for example index 2
        // gives 3 weeks.
        val range = 1..4
        val labels = range.map {
            "${it} ${MessageFormat.format(
                getString(R.string.format_weeks),
                it
            )}"
        }

        val dialog = MaterialDialog(requireContext())
        dialog.cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
        dialog.title(R.string.timetable_number_of_weeks)
        dialog.negativeButton(R.string.label_cancel)
        dialog.listItems(items = labels) { _, index, _ ->
            val selected = range.toList().getOrNull(index)
            if (selected != null) {
                timetableViewModel.setWeeksCount(selected)
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Publishes the scroll offset as a "scroll_y_key" fragment result on the activity's fragment
     * manager, keyed "y".
     */
    private fun saveScrollY(scrollY: Int) {
        val result = bundleOf("y" to scrollY)
        activity?.supportFragmentManager?.setFragmentResult("scroll_y_key", result)
    }

    private fun goToOccurrence() {
        // NavController.navigate throws, for example when the current destination has no such
        // action, so the failure is logged and the tap does nothing.
        try {
            findNavController().navigate(R.id.action_general_to_week_names)
        } catch (ex: Exception) {
            Log.e("TimetableCommitFrag", "Could not navigate from general to occurrence", ex)
        }
    }

    private fun showStartDate() {
        showDatePicker(timetableViewModel.selectedDateLiveData.value) { date ->
            timetableViewModel.setStartDate(date)
        }
    }

    private fun showEndDatePicker() {
        showDatePicker(timetableViewModel.shiftStartDayLiveData.value) { date ->
            timetableViewModel.setEndDate(date)
        }
    }

    /**
     * A null date opens the picker on today. MaterialDatePicker reports its selection as UTC
     * milliseconds, so the value is read back through a UTC calendar to keep the chosen day from
     * shifting with the device time zone.
     */
    private fun showDatePicker(date: LocalDate?, onSelected: (LocalDate) -> Unit) {
        val currentDate = date ?: LocalDate.now()

        val picker =
            MaterialDatePicker.Builder.datePicker()
                .setSelection(currentDate.toEpochMillis())
                .build()
        picker.addOnPositiveButtonClickListener { selection ->
            val calendar = utcCalendar()
            calendar.timeInMillis = selection
            onSelected(calendar.toLocalDate())
        }
        // Shown on the parent fragment manager under a fixed tag; showStartDayPicker uses the same
        // tag.
        picker.show(parentFragmentManager, "DatePickerFragment")
    }

    private fun showDeleteDialog() {
        DialogHelper.create(
            context = requireContext(),
            icon = R.drawable.ic_delete_outline,
            title = R.string.timetable_commit_delete,
            message = R.string.timetable_commit_dialog_delete_message,
            positive = R.string.label_delete,
            onPositive = { deleteTimetable() },
            negative = R.string.label_cancel,
            cancelable = true
        ).show()
    }

    private fun showQuitDialog() {
        DialogHelper.create(
            context = requireContext(),
            icon = R.drawable.ic_delete_outline,
            title = R.string.timetable_commit_quit,
            message = R.string.collaborative_timetable_dialog_quit_message,
            positive = R.string.collaborative_timetable_dialog_quit_action_positive,
            onPositive = { quitTimetable() },
            negative = R.string.label_cancel,
            cancelable = true
        ).show()
    }

    /**
     * The confirmation dialog itself is passed to deleteMember, which dismisses it only after the
     * removal succeeds, so on an error it stays open for another try.
     */
    fun showDeleteMemberDialog(uid: String) {
        DialogHelper.create(
            context = requireContext(),
            icon = R.drawable.ic_delete_outline,
            title = R.string.collaborative_timetable_dialog_delete_member_title,
            message = R.string.collaborative_timetable_dialog_delete_member_message,
            positive = R.string.collaborative_timetable_dialog_delete_action_positive,
            onPositive = { deleteMember(uid, it) },
            negative = R.string.label_cancel,
            cancelable = true
        ).show()
    }

    /**
     * Returns without a dialog while the week count is null. Rows are labelled from 1, but
     * findFreeSlot receives the 0-based index: with 3 weeks, tapping "Week 2" passes 1.
     */
    private fun showStartWeekPicker() {
        val weeks = timetableViewModel.weeksCountLiveData.value ?: return

        val dialog = MaterialDialog(requireContext())
        dialog.cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
        dialog.title(text = getString(R.string.timetable_scheduling_current_week))
        dialog.negativeButton(R.string.label_cancel)
        dialog.listItems(
            items = (1..weeks).map { getString(R.string.timetable_week_format, it.toString()) }
        ) { _, index, _ ->
            if (index >= 0 && index < weeks) {
                dialog.dismiss()
                lifecycleScope.launch {
                    timetableViewModel.findFreeSlot(index)
                }
            }
        }
        dialog.show()
    }

    /**
     * The progress dialog is dismissed in finally, so it closes even if the call throws. A
     * non-null result counts as an error and keeps the screen open; a null result finishes the
     * activity.
     */
    private fun deleteTimetable() = lifecycleScope.launch {
        val loader = DialogFactory.buildProgress(requireContext(), R.string.timetable_settings_dialog_deleting_message)
        loader.show()

        // Delete timetable
        val result = try {
            timetableViewModel.checkTimetableAvailability()
        } finally {
            loader.dismiss()
        }

        // Handle error
        if (result != null) {
            Toast.makeText(requireContext(), R.string.message_error, Toast.LENGTH_SHORT).show()
            return@launch
        }

        activity?.finish()
    }

    /**
     * Same flow as deleteTimetable: loader, leaveTimetable, error toast on a non-null result,
     * otherwise the activity finishes.
     */
    private fun quitTimetable() = lifecycleScope.launch {
        val loader = DialogFactory.buildProgress(requireContext(), R.string.timetable_settings_dialog_quitting_message)
        loader.show()

        // Leave timetable
        val result = try {
            timetableViewModel.leaveTimetable()
        } finally {
            loader.dismiss()
        }

        // Handle error
        if (result != null) {
            Toast.makeText(requireContext(), R.string.message_error, Toast.LENGTH_SHORT).show()
            return@launch
        }

        activity?.finish()
    }

    /**
     * Lists the days in the user's week order, so index i in the dialog is day i of that week. The
     * same ordering is used by the days observer.
     */
    private fun showDaysPicker() {
        val firstDayOfWeek = TimetableUtils.getStartOfWeek(requireContext())
        val startOfWeek = LocalDate.now().with(firstDayOfWeek.firstDayOfWeekAdjuster())
        val days = (0L until 7L).map { offset ->
            startOfWeek.plusDays(offset).dayOfWeek
        }

        val names = days.map { day ->
            day.getDisplayName(TextStyle.FULL, MyApplication.getLocale(requireContext())).capitalizeFirst()
        }

        val selected = timetableViewModel.daysOfWeekLiveData.value
        // Converts the stored days to dialog indices. Example: a week starting Monday with
        // {MONDAY, FRIDAY} selected gives [0, 4].
        val checked = selected?.mapNotNull { day ->
            if (days.contains(day)) days.indexOf(day) else null
        }?.toIntArray() ?: intArrayOf()

        val dialog = MaterialDialog(requireContext())
        dialog.cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
        dialog.title(text = getString(R.string.timetable_days_of_week))
        dialog.positiveButton(R.string.label_select)
        dialog.negativeButton(R.string.label_cancel)
        dialog.listItemsMultiChoice(
            items = names,
            initialSelection = checked
        ) { _, indices, _ ->
            val selectedDays = indices.toList().mapNotNull { index ->
                if (index >= 0) days[index] else null
            }
            // The chosen indices map back through the same ordered list before being stored.
            timetableViewModel.setDaysOfWeek(selectedDays)
        }
        dialog.show()
    }

    /**
     * Shift length can be picked from 2 to 20 days. The current value may be null before the view
     * model emits.
     */
    private fun showNumberOfDaysPicker() {
        NumberPickerDialog.create(
            context = requireContext(),
            title = getString(R.string.timetable_number_of_days),
            value = timetableViewModel.shiftLengthLiveData.value,
            min = 2,
            max = 20,
            onSelected = { day -> timetableViewModel.setShiftLength(day) }
        ).show()
    }

    /**
     * Periods per day can be picked from 2 to 24. The current value is read from
     * hourDurationLiveData, which also fills tvNumberOfPeriods.
     */
    private fun showNumberOfPeriodsPicker() {
        NumberPickerDialog.create(
            context = requireContext(),
            title = getString(R.string.timetable_number_of_periods),
            value = timetableViewModel.hourDurationLiveData.value,
            min = 2,
            max = 24,
            onSelected = { day -> timetableViewModel.setPeriodsPerDay(day) }
        ).show()
    }

    /**
     * Works like showDatePicker, but opens on periodLengthLiveData, falling back to today, and
     * stores the pick with setShiftStartDay.
     */
    private fun showStartDayPicker() {
        val currentDate = timetableViewModel.periodLengthLiveData.value ?: LocalDate.now()

        val picker =
            MaterialDatePicker.Builder.datePicker()
                .setSelection(currentDate.toEpochMillis())
                .build()
        picker.addOnPositiveButtonClickListener { selection ->
            val calendar = utcCalendar()
            calendar.timeInMillis = selection
            timetableViewModel.setShiftStartDay(calendar.toLocalDate())
        }
        picker.show(parentFragmentManager, "DatePickerFragment")
    }

    /**
     * The loader is dismissed in finally, even if the call throws. A non-null result shows an
     * error and leaves the confirmation dialog open. On success that dialog is dismissed and
     * assignTimetableToPlanner runs.
     */
    private fun deleteMember(uid: String, dialog: Dialog) = lifecycleScope.launch {
        val loader = DialogFactory.buildProgress(requireContext(), R.string.collaborative_timetable_dialog_delete_member_removing)
        loader.show()

        // Remove member
        val e = try {
            timetableViewModel.updateCollaborators(uid)
        } finally {
            loader.dismiss()
        }

        // Handle error
        if (e != null) {
            Toast.makeText(requireContext(), R.string.message_error, Toast.LENGTH_SHORT).show()
            return@launch
        }
        dialog.dismiss()

        timetableViewModel.assignTimetableToPlanner()
    }

    /**
     * Requires a non-blank name, then saves only for type 1; any other type counts as a failure.
     * On success it dismisses an enclosing DialogFragment if one exists and finishes the activity
     * when closeActivity is true.
     */
    private suspend fun saveTimetable(type: Int, closeActivity: Boolean) {
        var errorMessage: Int? = null
        // The name is read from the text field, not from the view model, so unsaved typing is
        // included.
        val name = binding.etName.text.toString()

        // Validate name
        if (name.isBlank()) {
            errorMessage = R.string.error_fill_required_fields
        }

        // Handle error
        if (errorMessage != null) {
            Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_SHORT).show()
            return
        }

        // Save timetable
        val success = when (type) {
            1 -> timetableViewModel.saveTimetable(name)
            else -> false
        }

        // Handle error
        if (!success) {
            Toast.makeText(activity, R.string.general_diary_error, Toast.LENGTH_SHORT).show()
            return
        }

        // Close the hosting dialog, if any
        val dialogParent = parentFragment?.parentFragment?.parentFragment
        if (dialogParent is DialogFragment) {
            dialogParent.dismiss()
        }

        // When closeActivity is false, the screen stays open after a successful save.
        if (closeActivity) {
            // Close activity
            activity?.finish()
        }
    }
}
