/*
 * Shows a bottom sheet where the user picks a start time and a duration, then returns both through
 * the activity's fragment manager. Both values live in an activity-scoped TimeSlotViewModel. The
 * start row opens a Material time picker and the duration row opens a list dialog, both writing
 * into that view model, and LiveData observers redraw the two labels from it. The floating button
 * packs whatever values are set into a bundle under "set_time_key" and dismisses the sheet.
 * Callers may seed the values with setTimeSlot, and an insets listener lifts the scroll content
 * and button above the system bars.
 */
package app.commit.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.databinding.TimeSlotDialogBinding
import app.dialog.BaseBottomSheet
import app.livedata.clearTimeOfDay
import app.livedata.resolveAttributeData
import app.livedata.toMinuteOfDay
import app.planner.storage.LocalTimeConverter
import com.google.android.material.elevation.SurfaceColors
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.timepicker.MaterialTimePicker
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication
import util.ext.is24HourFormat as getTimePickerFormat
import util.ext.setBottomMargin
import util.ext.setPaddingBottom as setBottomPadding
import util.ext.applyBackgroundColor as tintBackground
import util.ext.capitalizeFirst as toDisplayText
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Calendar
import java.util.Locale
import kotlin.math.floor

class TimeSlotDialogFragment : BaseBottomSheet() {

    companion object

    private var _binding: TimeSlotDialogBinding? = null
    private val binding get() = _binding!!

    /**
     * Scoped to the activity, so the values outlive this sheet; reopening it shows the previous
     * selection unless setTimeSlot overwrites it.
     */
    private val viewModel: TimeSlotViewModel by activityViewModels()

    private lateinit var timeFormatter: DateTimeFormatter
    private lateinit var locale: Locale

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        locale = MyApplication.getLocale(requireContext())
        // Uses the short localized style, which gives, for example, "9:05 AM" or "09:05" depending
        // on the default locale.
        timeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = TimeSlotDialogBinding.inflate(inflater, container, false)
        val root = binding.root
        val surfaceColor = root.context.resolveAttributeData(
            R.attr.colorSurface
        )
        val actionButtonColor = SurfaceColors.SURFACE_2.getColor(root.context)
        val surface = this.outlineColor
        binding.card.setCardBackgroundColor(surface)

        // Stroke
        binding.card.strokeColor = surface
        binding.background.tintBackground(surfaceColor)
        binding.btnStart.tintBackground(actionButtonColor)
        binding.btnDuration.tintBackground(actionButtonColor)
        binding.startClickArea.setOnClickListener(::onStartClicked)
        binding.durationClickArea.setOnClickListener(::onDurationClicked)
        binding.fab.setOnClickListener(::submitResult)

        // Read once, before insets arrive, so each pass adds the bar inset to the layout values
        // rather than to its own earlier result.
        val bottomPadding = binding.scrollView.paddingBottom
        val fabBottomMargin = (binding.fab.layoutParams as?
                ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            applyInsets(bottomPadding, fabBottomMargin, v, insets)
        }
        // The labels are reset before the observers attach; observing then redraws them from any
        // values already held by the view model.
        resetTimeLabels()
        observeViewModel()
        return root
    }

    fun setTimeSlot(startTime: LocalTime?, minutes: Int?) {
        // Deferred until the sheet is started, so this can be called right after the fragment is
        // created, before its view exists; the observers then show the new values.
        lifecycleScope.launchWhenStarted {
            viewModel.startTime.value = startTime
            viewModel.duration.value = minutes
        }
    }

    private fun resetTimeLabels() {
        binding.btnStart.tintBackground(surfaceColor)
        binding.btnDuration.tintBackground(surfaceColor)
        binding.startTimeText.setText(R.string.timetable_time_not_set)
        binding.durationText.setText(R.string.timetable_time_not_set)
    }

    private fun onStartClicked(sender: View) {
        val time: LocalTime? = viewModel.startTime.value
        showTimePicker(time) { selectedTime ->
            applyStartTime(selectedTime)
        }
    }

    private fun applyStartTime(time: LocalTime) {
        viewModel.startTime.value = time
        // Once a time is chosen, the hint stays hidden for the rest of this view's life.
        binding.startTimeHint.visibility = View.GONE
    }

    private fun onDurationClicked(sender: View) {
        // Durations from 5 minutes to 12 hours in 5-minute steps
        val intervals = (5..720 step 5).toList()
        MaterialDialog(requireContext()).apply {
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            title(
                res = R.string.event_commit_duration
            )
            negativeButton(res = R.string.label_cancel)
            positiveButton(res = R.string.label_select)
            listItemsSingleChoice(
                items = intervals.map { minutes -> getString(R.string.format_minutes, minutes) }
            ) { _, which, _ ->
                intervals.getOrNull(which)?.let { end ->
                    viewModel.duration.value = end
                }
            }
        }.show()
    }

    private fun submitResult(sender: View) {
        val bundle = Bundle()
        // start_time is added only when the converter returns a string, and duration only once one
        // was chosen, so a receiver must treat a missing key as unset.
        LocalTimeConverter.fromLocalTime(viewModel.startTime.value)?.let { time ->
            bundle.putString("start_time", time)
        }
        viewModel.duration.value?.let { duration ->
            bundle.putInt("duration", duration)
        }
        activity?.supportFragmentManager?.setFragmentResult(
            "set_time_key",
            bundle
        )
        dismiss()
    }

    private fun applyInsets(
        bottomPadding: Int,
        fabBottomMargin: Int,
        v: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())

        // Only the system bar inset is added. For example, layout padding 24 and a 48 px
        // navigation bar give 72.
        binding.scrollView.setBottomPadding(bottomPadding + systemBarsInsets.bottom)
        val fabParams = binding.fab.layoutParams
        (fabParams as? ConstraintLayout.LayoutParams)?.let {
            // The margin is changed only when the button sits in a ConstraintLayout; with other
            // layout params it is left as is.
            it.setBottomMargin(fabBottomMargin + systemBarsInsets.bottom)
        }
        return insets
    }

    private fun showTimePicker(
        current: LocalTime?,
        onPicked: (LocalTime) -> Unit
    ) {
        val cal = Calendar.getInstance()
        cal.clearTimeOfDay()
        current?.also {
            // For a minute-of-day value of 875, floor(875 / 60.0) gives hour 14 and 875 % 60 gives
            // minute 35.
            val minutesInDay = it.toMinuteOfDay()
            cal.set(Calendar.HOUR_OF_DAY, floor(minutesInDay / 60.0).toInt())
            cal.set(Calendar.MINUTE, minutesInDay % 60)
        }
        val picker = MaterialTimePicker.Builder()
            .setTimeFormat(context?.getTimePickerFormat() ?: 0)
            .setHour(cal[Calendar.HOUR_OF_DAY])
            .setMinute(cal[Calendar.MINUTE])
            .build()
        picker.addOnPositiveButtonClickListener { view ->
            val selected = LocalTime.of(picker.hour, picker.minute)
            onPicked(selected)
        }
        // Shown through the child fragment manager, so the picker belongs to this sheet.
        picker.show(childFragmentManager, "TimePickerFragment")
    }

    private fun observeViewModel() {
        // The observers are bound to the view lifecycle, so they stop before the binding's views
        // are destroyed.
        viewModel.startTime.observe(viewLifecycleOwner) { start: LocalTime? ->
            bindStartTime(start)
        }

        viewModel.duration.observe(viewLifecycleOwner) { minutes: Int? ->
            bindDurationLabel(minutes)
        }
    }

    private fun bindStartTime(startTime: LocalTime?) {
        // A null start time falls back to the not-set label, matching resetTimeLabels.
        val formatted = startTime?.let {
            timeFormatter.format(it).toDisplayText()
        } ?: getString(R.string.timetable_time_not_set)
        binding.startTimeText.text = formatted
    }

    private fun bindDurationLabel(minutes: Int?) {
        // A null duration shows the not-set label; otherwise the minutes are formatted with
        // format_minutes, for example 45.
        val label = minutes?.let { getString(R.string.format_minutes, it) }
            ?: getString(R.string.timetable_time_not_set)
        binding.durationText.text = label
    }
}
