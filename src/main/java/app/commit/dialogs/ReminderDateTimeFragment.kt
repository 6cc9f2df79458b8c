/*
 * Bottom sheet where the user picks a reminder date and time and receives the combined value as a
 * fragment result. The chosen values live in an activity-scoped view model, so they outlive the
 * sheet and can be seeded through setDate and setTime. Row clicks open Material pickers whose
 * confirm callbacks write into those flows, and observePickers copies each change into the row
 * labels. Confirming joins date and time, converts the result, posts it under a fixed request key
 * and dismisses.
 */
package app.commit.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.dialog.BaseBottomSheet
import app.livedata.DateFormatters
import app.livedata.clearTimeOfDay
import app.livedata.toMinuteOfDay
import app.planner.storage.LocalDateTimeConverter
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.ReminderDateTimeBinding
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Calendar
import java.util.Locale
import kotlin.math.floor
import kotlinx.coroutines.launch
import util.ext.capitalizeFirst as capitalize
import util.ext.setBottomMargin
import util.ext.setPaddingBottom as setBottomPadding
import util.ext.is24HourFormat as timeFormat
import util.ext.ViewUtils.applyBackgroundColor as tintBackground
import util.ext.toEpochMillis
import util.ext.toLocalDate
import util.ext.utcCalendar

class ReminderDateTimeFragment : BaseBottomSheet() {

    /**
     * Set in onCreateView; requireBinding throws while this is null, so all view access must
     * follow inflation.
     */
    private var binding: ReminderDateTimeBinding? = null
    /**
     * Owned by the activity, so every instance of this sheet in the same activity shares one date
     * and time.
     */
    private val viewModel by viewModels<ReminderDateTimeViewModel>(
        ownerProducer = { requireActivity() },
        extrasProducer = { requireActivity().defaultViewModelCreationExtras },
        factoryProducer = { requireActivity().defaultViewModelProviderFactory }
    )

    private lateinit var locale: Locale
    private lateinit var dateFormat: DateTimeFormatter
    private lateinit var dateNoYearFormat: DateTimeFormatter
    private lateinit var timeFormatter: DateTimeFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requireContext().let { context ->
            locale = MyApplication.getLocale(context)
            timeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            dateFormat = DateFormatters.fullDateFormatter(locale)
            dateNoYearFormat = DateFormatters.dayAndMonthFormatter(locale)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ReminderDateTimeBinding.inflate(inflater, container, false)

        with(requireBinding().card) {
            setCardBackgroundColor(getOutlineColor())
            strokeColor = getOutlineColor()
        }

        with(requireBinding()) {
            dateRow.setOnClickListener(::onDateButtonClick)
            timeRow.setOnClickListener(::onTimeButtonClick)
            fab.setOnClickListener(::onConfirmClick)
            requireBinding().scrollView.let { scrollView ->
                val bottomOffset = scrollView.paddingBottom
                val containerOffset =
                    (fab.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0

                // Keeps the content and the confirm button clear of the system bars
                ViewCompat.setOnApplyWindowInsetsListener(root, OnApplyWindowInsetsListener { _, insets ->
                    val bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom

                    requireBinding().scrollView.setBottomPadding(bottomOffset + bottomInset)

                    (requireBinding().fab.layoutParams as? ConstraintLayout.LayoutParams)?.let { params ->
                        params.setBottomMargin(containerOffset + bottomInset)
                    }
                    insets
                })

                tintButtons()
            }
        }

        observePickers()
        return requireBinding().root
    }

    private fun tintButtons() {
        requireBinding().let { view ->
            view.btnDate.let { button -> tintBackground(button, getSurfaceColor()) }
            view.btnTime.let { button -> tintBackground(button, getSurfaceColor()) }
        }
    }

    private fun requireBinding() = binding!!

    private fun onDateButtonClick(v: View) {
        showDatePicker(viewModel.date.value)
    }

    private fun onTimeButtonClick(v: View) {
        showTimePicker(viewModel.time.value)
    }

    private fun onConfirmClick(v: View) {
        val date = viewModel.date.value
        val time = viewModel.time.value

        if (date != null && time != null) {
            val dateTime = LocalDateTime.of(date, time)
            // The listener must decode the value under date_time with the matching
            // LocalDateTimeConverter call.
            val bundle = bundleOf("date_time" to LocalDateTimeConverter.fromLocalDateTime(dateTime))
            // Posted on the activity's manager, so the result listener must be registered there
            // under this key; with no activity nothing is sent, but the sheet still dismisses.
            activity?.supportFragmentManager?.setFragmentResult("ReminderDateTimePickerDialog_result", bundle)
            dismiss()
        }
    }

    private fun showDatePicker(date: LocalDate?) {
        val selectedDate = date ?: LocalDate.now()
        val datePicker = MaterialDatePicker.Builder.datePicker()
            .setSelection(selectedDate.toEpochMillis())
            .build()
        // Material date picker selections are UTC-midnight milliseconds, so reading them through a
        // UTC calendar keeps the chosen day from shifting with the device offset.
        datePicker.addOnPositiveButtonClickListener { epochMillis ->
            val c = utcCalendar().apply { timeInMillis = epochMillis!! }
            viewModel.date.value = c.toLocalDate()
        }

        datePicker.show(childFragmentManager, "DatePickerFragment")
    }

    private fun showTimePicker(time: LocalTime?) {
        val c = Calendar.getInstance().apply { clearTimeOfDay() }

        if (time != null) {
            // Splits minute-of-day into hour and minute, e.g. 570 gives floor(570 / 60.0) = 9 and
            // 570 % 60 = 30, which is 09:30.
            val minutes = time.toMinuteOfDay()
            c.set(Calendar.HOUR_OF_DAY, floor(minutes / 60.0).toInt())
            c.set(Calendar.MINUTE, minutes % 60)
        }

        val context = context
        // Follows the device's 12/24-hour setting, falling back to a 12-hour clock when the
        // fragment has no context.
        val timePicker = MaterialTimePicker.Builder()

            .setTimeFormat(if (context != null) context.timeFormat() else TimeFormat.CLOCK_12H)
            .setHour(c.get(Calendar.HOUR_OF_DAY))
            .setMinute(c.get(Calendar.MINUTE))
            .build()

        // Only a positive click writes back; cancelling leaves the stored time as it was.
        timePicker.addOnPositiveButtonClickListener { v -> onTimeSelected(timePicker, v) }
        timePicker.show(
            childFragmentManager,
            "TimePickerFragment"
        )
    }


    private fun onTimeSelected(picker: MaterialTimePicker, view: View) {
        viewModel.time.value = LocalTime.of(picker.hour, picker.minute)
    }

    private fun observePickers() = lifecycleScope.launch {
        // Collectors stop when the fragment drops below STARTED and restart on the next start;
        // state flows re-emit their current value, so the labels catch up.
        repeatOnLifecycle(Lifecycle.State.STARTED) {
            launch {
                viewModel.date.collect { value ->
                    val date = if (value.year == LocalDate.now().year) {
                        dateNoYearFormat
                    } else {
                        dateFormat
                    }

                    requireBinding().dateText.text = date.format(value).capitalize()
                }
            }
            launch {
                viewModel.time.collect { value ->
                    requireBinding().timeText.text = timeFormatter.format(value).capitalize()
                }
            }
        }
    }

    fun setDate(date: LocalDate) {
        // Deferred until the sheet is started, so callers may set a value before showing it; the
        // activity-scoped view model is touched only once the fragment is attached.
        lifecycleScope.launchWhenStarted {
            viewModel.date.value = date
        }
    }

    fun setTime(time: LocalTime) {
        lifecycleScope.launchWhenStarted {
            viewModel.time.value = time
        }
    }

    companion object

}
