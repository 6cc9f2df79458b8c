/*
 * A screen inside a lesson-occurrence bottom sheet that edits one occurrence's day or rotation
 * day, week, date, start and end time, and opens the repeat screen. It shares an activity-scoped
 * LessonOccurrenceViewModel: pickers write through its setters, and the text views change only
 * when the observed LiveData publish new values. The cached timetable, filled by the repeat-info
 * observer, decides whether pickers offer rotation days or weekdays, and periods or clock times.
 * Fragment results sent through the activity's fragment manager set the host sheet's height and
 * FAB visibility and ask it to dismiss.
 */
package zalbevik.android.gradehelper.presentation.commit.dialog

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.timepicker.MaterialTimePicker
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.FragmentLessonOccurrenceGeneralBinding
import app.livedata.clearTimeOfDay
import app.timetable.TimetableUtils
import settings.AppSettings
import settings.AppSettings.RotationSchedule
import util.ext.applyBackgroundColor
import util.ext.capitalizeFirst as capitalizeFirstCharacter
import util.ext.isDarkMode
import util.ext.is24HourFormat as materialTimeFormat
import util.ext.toEpochMillis
import util.ext.toLocalDate
import util.ext.utcCalendar
import app.viewmodel.LessonOccurrenceViewModel
import app.viewmodel.TimeFormatAndTime
import app.viewmodel.TimetableAndOccurrence
import app.viewmodel.TimetableAndRecurringAndRecurringPattern as TimetableRecurrence
import app.viewmodel.TimetableViewModelFactory4
import java.text.MessageFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.TemporalAdjusters
import java.util.Calendar
import java.util.Locale
import kotlin.math.floor

class LessonOccurrenceGeneralFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; the binding getter throws if used outside
     * that window.
     */
    private var _binding: FragmentLessonOccurrenceGeneralBinding? = null
    /**
     * Filled only by updateRepeatViews, so until repeat info first arrives the day picker offers
     * weekdays and the time buttons offer clock times.
     */
    private var timetable: Timetable? = null

    private lateinit var locale: Locale
    private lateinit var dayFormat: DateTimeFormatter
    private lateinit var dateFormatMedium: DateTimeFormatter
    private lateinit var dateFormatFull: DateTimeFormatter
    /**
     * Chooses between the numbered and lettered repeat text for shift timetables in
     * updateRepeatViews.
     */
    private lateinit var shiftSchedule: RotationSchedule

    /**
     * Activity-scoped, so the repeat screen reached through navigation works on the same
     * occurrence state; the factory is built on first access.
     */
    private val viewModel: LessonOccurrenceViewModel by activityViewModels { createViewModelFactory() }

    private val onDayClickListener = View.OnClickListener { showDayPicker(it) }
    private val onWeekClickListener = View.OnClickListener { showWeekPicker(it) }
    private val onDateClickListener = View.OnClickListener { showDatePicker(it) }
    private val onStartTimeClickListener = View.OnClickListener { onStartTimeClick(it) }
    private val onEndTimeClickListener = View.OnClickListener { onEndTimeClick(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        locale = MyApplication.getLocale(requireContext())
        dayFormat = DateTimeFormatter.ofPattern("EEEE", locale)
        // Unlike dayFormat, the localized date formatters are not given the app locale read above.
        dateFormatMedium = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        dateFormatFull = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
        val prefs = AppSettings.getPreferences(requireContext())
        val stored = prefs.getString("timetable_rotation_schedule", "numbered")
        // A missing preference reads as "numbered"; a stored value fromValue cannot map gives null
        // and falls back to the default schedule.
        shiftSchedule = RotationSchedule.fromValue(stored) ?: RotationSchedule.getDefault()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentLessonOccurrenceGeneralBinding.inflate(inflater, container, false)
        val view = binding.root

        binding.btnDayOfWeek.setOnClickListener(onDayClickListener)
        binding.btnStartTime.setOnClickListener(onStartTimeClickListener)
        binding.btnEndTime.setOnClickListener(onEndTimeClickListener)
        binding.btnWeek.setOnClickListener(onWeekClickListener)
        binding.btnDate.setOnClickListener(onDateClickListener)
        binding.btnClose.setOnClickListener { dismissDialog(it) }

        // Observers are attached to viewLifecycleOwner, so they stop when the view is destroyed
        // and are attached afresh with each new view.
        setupButtons()
        observeViewModel()

        return view
    }

    override fun onStart() {
        super.onStart()
        // Tell the hosting bottom sheet how tall to be and that the FAB stays visible
        activity?.supportFragmentManager?.setFragmentResult(
            "LessonOccurrenceBottomSheetFragment_set_height",
            bundleOf(
                "height_in_dp" to 400
            )
        )
        activity?.supportFragmentManager?.setFragmentResult(
            "LessonOccurrenceBottomSheetFragment_hide_fab",
            bundleOf(
                "is_hidden" to false
            )
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view so it is not held past its lifecycle; later binding access would
        // throw.
        _binding = null
    }

    private val binding get() = _binding!!

    private val surfaceColor: Int
        get() {
            // Dark mode uses a fixed parsed colour; light mode takes the Material elevation-1
            // surface colour from the theme.
            return if (context?.isDarkMode() == true) {
                Color.parseColor("#10ffffff")
            } else {
                SurfaceColors.SURFACE_1.getColor(requireContext())
            }
        }

    private val currentOccurrence
        get() = viewModel.occurrence.value

    private fun setupButtons() {
        binding.btDay.applyBackgroundColor(surfaceColor)
        binding.btnTime.applyBackgroundColor(surfaceColor)
        binding.btnRepeat.applyBackgroundColor(surfaceColor)
        binding.btnRepeat.setOnClickListener { navigateToRepeat(it) }
    }

    private fun navigateToRepeat(view: View) {
        // Navigation failures, such as no NavController or an action not valid from the current
        // destination, are logged and the screen stays as it is.
        try {
            findNavController().navigate(
                R.id.action_general_to_repeat
            )
        } catch (e: Exception) {
            Log.e("LessonOccGeneralFrag", "Could not navigate from general to repeat", e)
        }
    }

    private fun showDatePicker(v: View) {
        // Without an occurrence date the picker opens on today.
        val date = currentOccurrence?.date ?: LocalDate.now()

        val picker = MaterialDatePicker.Builder.datePicker()
            .setSelection(date.toEpochMillis())
            .build()
        picker.addOnPositiveButtonClickListener { onDatePicked(it) }
        picker.show(parentFragmentManager, "DatePickerFragment")
    }

    private fun onDatePicked(millis: Long?) {
        // MaterialDatePicker returns UTC-midnight millis, so reading them in a UTC calendar keeps
        // the chosen day; in a UTC-5 local calendar, 5 March 00:00 UTC would become 4 March. The
        // !! throws if the selection is null.
        val utcCalendar = utcCalendar()
        utcCalendar.timeInMillis = millis!!
        val localDate = utcCalendar.toLocalDate()
        viewModel.setDate(localDate)
    }

    private fun showDayPicker(view: View) {
        val cornerRadius = R.dimen.bottom_sheet_corner_radius

        // Shift timetables pick a rotation day, weekly ones pick a weekday
        val shiftLength = timetable?.takeIf { it.type == Timetable.Type.SHIFT }
            ?.shiftLength

        // A non-null shiftLength means a SHIFT timetable that has a length; every other case falls
        // to the weekday list.
        if (shiftLength != null) {
            val bottomSheet = MaterialDialog(requireContext())
            bottomSheet.cornerRadius(res = cornerRadius)
            bottomSheet.title(R.string.timetable_rotation_day)
            // One label per rotation index, e.g. shiftLength 3 gives labels for indices 0, 1 and
            // 2.
            val labels = (0 until shiftLength).map { index ->
                getString(
                    R.string.timetable_day_format,
                    TimetableUtils.formatRotationLabel(index, bottomSheet.context)
                )
            }
            bottomSheet.listItems(items = labels) { _, index, _ ->
                if (index in 0 until shiftLength) {
                    // The chosen rotation index is stored through setWeekOffset.
                    viewModel.setWeekOffset(index)
                }
            }
            bottomSheet.show()
        } else {
            // DayOfWeek entries run Monday to Sunday, so list index 0 is Monday whatever the
            // locale's first day.
            val daysOfWeek = DayOfWeek.entries.toTypedArray()
            val weekDays = daysOfWeek.map {
                it.getDisplayName(TextStyle.FULL, locale).capitalizeFirstCharacter()
            }

            val bottomSheet = MaterialDialog(requireContext())
            bottomSheet.cornerRadius(res = cornerRadius)
            bottomSheet.title(R.string.timetable_add_day_dialog_title)
            bottomSheet.listItems(items = weekDays) { _, index, _ ->
                if (index in daysOfWeek.indices) {
                    // next() is strictly after today: on a Wednesday, choosing Wednesday yields
                    // the Wednesday seven days later, not today.
                    viewModel.alignToWeekday(LocalDate.now().with(TemporalAdjusters.next(daysOfWeek[index])))
                }
            }
            bottomSheet.show()
        }
    }

    private fun onEndTimeClick(view: View) {
        // Anything other than PERIOD, including a timetable not yet loaded, uses clock times.
        when (timetable?.durationUnit) {
            Timetable.DurationUnit.PERIOD -> {
                showPeriodPicker(R.string.timetable_add_end_dialog_hint) { onEndPeriodSelected(it) }
            }

            else -> {
                // Minutes since midnight from the end info; null leaves the picker at the cleared
                // calendar's time.
                val time = viewModel.getEndInfo().value?.timeInMinutes
                showTimePicker(time) { onEndTimeSelected(it) }
            }
        }
    }

    private fun onEndPeriodSelected(period: Int) {
        viewModel.setPeriod(period)
        // Once a value is chosen, the time hint is hidden.
        binding.tvTimeHint.visibility = View.GONE
    }

    private fun onEndTimeSelected(time: Long) {
        viewModel.setEndTime(time)
        binding.tvTimeHint.visibility = View.GONE
    }

    private fun createViewModelFactory(): ViewModelProvider.Factory {
        // The application cast throws if the application is not MyApplication.
        return TimetableViewModelFactory4(
            requireActivity().application,
            (activity?.application as MyApplication).plannerRepository,
            (activity?.application as MyApplication).timetableRepository,
            (activity?.application as MyApplication).collaborativeRepository,
        )
    }

    private fun dismissDialog(view: View) {
        activity?.let {
            val keyDismiss = "dialog_dismiss_key"
            // Sends an empty bundle under this key; whatever listener the activity registered for
            // it does the closing.
            it.supportFragmentManager.setFragmentResult(keyDismiss, bundleOf())
        }
    }

    private fun showPeriodPicker(@StringRes hint: Int, callback: (Int) -> Unit) {
        // Does nothing until the timetable is known.
        timetable?.let { timetable ->
            val periodCount = timetable.periodCount
            // Periods run 1..periodCount; labels that format to null are dropped by mapNotNull.
            val periods = (1..periodCount).mapNotNull { periodIndex ->
                TimeFormatAndTime(Timetable.DurationUnit.PERIOD, null, periodIndex)
                    .formatTime(requireContext(), locale)
            }

            val bottomSheet = MaterialDialog(requireContext())
            bottomSheet.cornerRadius(
                res = R.dimen.bottom_sheet_corner_radius
            )
            bottomSheet.title(res = hint)
            bottomSheet.negativeButton(R.string.label_cancel)
            bottomSheet.listItems(items = periods) { _, index, _ ->
                if (index in 0 until periodCount) {
                    // The dialog is dismissed before the callback so the sheet is gone before the
                    // view model changes.
                    bottomSheet.dismiss()
                    // Periods are numbered from 1
                    callback(index + 1)
                }
            }
            bottomSheet.show()
        }
    }

    private fun showTimePicker(time: Long?, callback: (Long) -> Unit) {
        val calendar = Calendar.getInstance()
        calendar.clearTimeOfDay()

        // time is given in minutes since midnight
        if (time != null) {
            // E.g. 545 minutes gives hours floor(9.08) = 9 and minutes 545 % 60 = 5, i.e. 09:05.
            val hours = floor(time / 60.0).toInt()
            val minutes = (time % 60).toInt()
            calendar.set(Calendar.HOUR_OF_DAY, hours)
            calendar.set(Calendar.MINUTE, minutes)
        }

        val picker = MaterialTimePicker.Builder()
            .setTimeFormat(context?.materialTimeFormat() ?: 0)
            .setHour(calendar.get(Calendar.HOUR_OF_DAY))
            .setMinute(calendar.get(Calendar.MINUTE))
            .build()
        picker.addOnPositiveButtonClickListener {
            run {
                // Converts back to minutes since midnight, e.g. 14:30 gives 14 * 60 + 30 = 870.
                val total = picker.hour * 60L + picker.minute
                callback(total)
            }
        }
        // Shown on the child fragment manager, while the date picker uses the parent's.
        picker.show(childFragmentManager, "TimePickerFragment")
    }

    private fun onStartTimeClick(view: View) {
        when (timetable?.durationUnit) {
            Timetable.DurationUnit.PERIOD -> {
                showPeriodPicker(R.string.timetable_add_start_dialog_hint) { onStartPeriodSelected(it) }
            }

            else -> {
                val time = viewModel.getStartInfo().value?.timeInMinutes
                showTimePicker(time) { onStartTimeSelected(it) }
            }
        }
    }

    private fun onStartPeriodSelected(period: Int) {
        // The start period goes through setLessonIndex, while the end period goes through
        // setPeriod.
        viewModel.setLessonIndex(period)
        binding.tvTimeHint.visibility = View.GONE
    }

    private fun onStartTimeSelected(time: Long) {
        viewModel.setStartTime(time)
        binding.tvTimeHint.visibility = View.GONE
    }

    private fun observeViewModel() {
        val owner = viewLifecycleOwner
        // Repeat info also fills the cached timetable that the pickers consult.
        viewModel.getRepeatInfo()
            .observe(owner) { updateRepeatViews(it) }
        viewModel.getStartInfo()
            .observe(owner) { updateStartTimeView(it) }
        viewModel.getEndInfo()
            .observe(owner) { updateEndTimeView(it) }
        viewModel.getPatternInfo()
            .observe(owner) { updateOccurrenceViews(it) }
    }

    private fun updateOccurrenceViews(info: TimetableAndOccurrence) {
        val timetable = info.timetable
        val occurrence = info.occurrence

        // WEEKLY shows the date's weekday name; SHIFT shows the rotation label when shiftIndex is
        // 0 or more; a negative or missing value, or no timetable, shows "not set".
        val timeSlotText = when (timetable?.type) {
            Timetable.Type.WEEKLY -> {
                occurrence?.date?.let { date ->
                    dayFormat.format(date).capitalizeFirstCharacter()
                } ?: getString(R.string.timetable_time_not_set)
            }

            Timetable.Type.SHIFT -> {
                occurrence?.shiftIndex?.takeIf { it >= 0 }?.let { dayIndex ->
                    getString(
                        R.string.timetable_day_format,
                        TimetableUtils.formatRotationLabel(dayIndex, requireContext())
                    )
                } ?: getString(R.string.timetable_time_not_set)
            }

            null -> getString(R.string.timetable_time_not_set)
        }
        binding.tvDay.text = timeSlotText

        when (timetable?.type) {
            Timetable.Type.WEEKLY -> {
                binding.tvWeek.text = occurrence?.weekIndex
                    ?.takeIf { it >= 0 }
                    ?.let {
                        // Week names are looked up by weekIndex; a null or blank name is replaced
                        // by a generated label built from the index and weekCount.
                        val writtenName = timetable!!.weekNames[it]
                        if (writtenName == null || writtenName.isBlank()) {
                            TimetableUtils.formatWeekLabel(
                                requireContext(),
                                it,
                                timetable.weekCount
                            )
                        } else {
                            writtenName
                        }
                    } ?: getString(R.string.timetable_time_not_set)
            }

            // The week text is left unchanged for shift timetables or a missing timetable.
            Timetable.Type.SHIFT, null -> Unit
        }

        binding.tvDate.text =
            occurrence?.date?.let { dateFormatMedium.format(it) }
                ?: getString(R.string.timetable_time_not_set)
    }

    private fun updateRepeatViews(info: TimetableRecurrence?) {
        // A null emission is ignored, keeping the previous views and cached timetable.
        if (info == null) return
        // Assigns the field; the local val a few lines below shadows it for the rest of the
        // method.
        timetable = info.timetable

        val repeats = info.isRecurring
        val pattern = info.pattern
        val timetable = info.timetable

        // A recurring occurrence without a custom pattern is edited by weekday; every other case
        // is edited by a specific date.
        if (repeats && pattern == null) {
            binding.btnDayOfWeek.setVisibility(View.VISIBLE)
            binding.btnDate.setVisibility(View.GONE)
        } else {
            binding.btnDayOfWeek.setVisibility(View.GONE)
            binding.btnDate.setVisibility(View.VISIBLE)
        }

        // Only a recurring, pattern-free WEEKLY timetable with more than one week shows the week
        // button, e.g. weekCount 2 shows it and weekCount 1 hides it.
        binding.btnWeek.visibility =
            if (repeats && pattern == null && timetable.type == Timetable.Type.WEEKLY && timetable.weekCount > 1
            )
                View.VISIBLE
            else View.GONE

        // Precedence: not recurring gives "never"; otherwise a pattern description wins, and only
        // without one is a default text chosen by timetable type.
        binding.tvRepeat.text = if (!repeats) {
            getString(R.string.label_never)
        } else {
            val customText = pattern?.getDescription(requireContext())
            if (customText != null) {
                customText
            } else {
                when (info.timetable.type) {
                    Timetable.Type.WEEKLY ->
                        MessageFormat.format(
                            getString(R.string.format_every_n_weeks),
                            info.timetable.weekCount
                        )

                    Timetable.Type.SHIFT -> {
                        // Exhaustive over the two schedules handled here, so no else branch is
                        // needed.
                        when (shiftSchedule) {
                            RotationSchedule.NUMBERED -> getString(R.string.timetable_repeat_on_numbered_day)
                            RotationSchedule.LETTERED -> getString(R.string.timetable_repeat_on_lettered_day)
                        }
                    }
                }
            }
        }
    }

    private fun updateStartTimeView(info: TimeFormatAndTime) = with(binding.tvStartTime) {
        // When formatTime returns null, the generic start label is shown.
        text = info.formatTime(requireContext(), locale) ?: getString(R.string.label_start)
    }

    private fun updateEndTimeView(info: TimeFormatAndTime) = with(binding.tvEndTime) {
        // When formatTime returns null, the generic end label is shown.
        text = info.formatTime(requireContext(), locale) ?: getString(R.string.label_end)
    }

    private fun showWeekPicker(view: View) {
        // Reads the timetable straight from the view model rather than the cached field, and
        // returns early if none is loaded.
        val timetable = viewModel.getTimetable().value ?: return

        // Uses the same naming rule as the week text: the stored name if not blank, otherwise a
        // generated label.
        val weeks = (0 until timetable.weekCount).map { index ->
            timetable.weekNames[index]?.takeIf { !it.isBlank() }
                ?: TimetableUtils.formatWeekLabel(view.context, index, timetable.weekCount)
        }

        val bottomSheet = MaterialDialog(requireContext())
        bottomSheet.title(text = getString(R.string.timetable_dialog_title_pick_week))
        bottomSheet.cornerRadius(
            res = R.dimen.bottom_sheet_corner_radius
        )
        bottomSheet.listItems(items = weeks) { _, index, _ ->
            if (index in 0 until timetable.weekCount) {
                bottomSheet.dismiss()
                // The chosen week index is handed to setSlot after the sheet is dismissed.
                viewModel.setSlot(index)
            }
        }
        bottomSheet.show()
    }

}
