/*
 * Offers reminder times as a bottom sheet with three quick presets: later today, tomorrow morning
 * and next week. Each preset is labelled with a localized weekday and time, and a further button
 * hands off to a full date and time picker. Picking a preset converts it with
 * LocalDateTimeConverter, posts it as a fragment result on the activity's fragment manager, then
 * dismisses the sheet. onCreateDialog builds the dialog, binds the layout and wires the presets
 * before anything is shown, and onStart then caps the width and forces the sheet fully open.
 */
package app.commit.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.dialog.BaseBottomSheet
import app.planner.storage.LocalDateTimeConverter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.ReminderDateTimePickerBinding
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.min
import util.ext.capitalizeFirst as capitalized
import util.ext.dpToPx
import util.ext.setPaddingBottom

class ReminderDateTimePickerDialog : BaseBottomSheet() {

    companion object

    private var _binding: ReminderDateTimePickerBinding? = null
    private val binding get() = _binding!!
    /**
     * Set in onCreateDialog, which runs before onStart reads it.
     */
    private lateinit var behavior: BottomSheetBehavior<*>

    /**
     * Built in onCreate: the weekday uses the app's chosen locale, while the time formatter uses
     * the default locale's short style.
     */
    private lateinit var dayOfWeekFormatter: DateTimeFormatter
    private lateinit var timeFormatter: DateTimeFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dayOfWeekFormatter = DateTimeFormatter.ofPattern("EEE")
            .withLocale(MyApplication.getLocale(requireContext()))
        timeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    }

    private fun setupQuickOptions() {
        // The presets are computed once, when the dialog is built, so a sheet left open keeps
        // showing and sending those same times.
        val localDateTimeNow = LocalDateTime.now()
        // Drops the minutes, then adds three hours, e.g. 14:37 gives 17:00; from 21:00 on, the
        // result lands on the next day.
        val optionOne = localDateTimeNow.withMinute(0).plusHours(3)
        // Tomorrow and seven days ahead both fix the time at 09:00.
        val optionTwo = localDateTimeNow.plusDays(1).withHour(9).withMinute(0)
        val optionThree = localDateTimeNow.plusDays(7).withHour(9).withMinute(0)

        // Joins weekday and time, e.g. "Tue, 5:00 PM" in an English locale, then capitalizes the
        // first letter.
        val optionOneDateString = String.format("%s, %s", dayOfWeekFormatter.format(optionOne), timeFormatter.format(optionOne))
        binding.tvLaterToday.text = optionOneDateString.capitalized()
        val optionTwoDateString = String.format("%s, %s", dayOfWeekFormatter.format(optionTwo), timeFormatter.format(optionTwo))
        binding.tvTomorrow.text = optionTwoDateString.capitalized()
        val optionThreeDateString = String.format("%s, %s", dayOfWeekFormatter.format(optionThree), timeFormatter.format(optionThree))
        binding.tvNextWeek.text = optionThreeDateString.capitalized()

        binding.btnLaterToday.setOnClickListener {
            activity?.supportFragmentManager?.setFragmentResult(
                "ReminderDateTimePickerDialog_result",
                bundleOf("date_time" to LocalDateTimeConverter.fromLocalDateTime(optionOne))
            )

            dismiss()
        }

        binding.btnTomorrow.setOnClickListener {
            activity?.supportFragmentManager?.setFragmentResult(
                "ReminderDateTimePickerDialog_result",
                bundleOf("date_time" to LocalDateTimeConverter.fromLocalDateTime(optionTwo))
            )

            dismiss()
        }

        binding.btnNextWeek.setOnClickListener {
            activity?.supportFragmentManager?.setFragmentResult(
                "ReminderDateTimePickerDialog_result",
                bundleOf("date_time" to LocalDateTimeConverter.fromLocalDateTime(optionThree))
            )

            dismiss()
        }

        binding.btnCustom.setOnClickListener {
            val dialog = ReminderDateTimeFragment()
            // Seeds the picker with the whole hour after one hour from now, e.g. 14:37 gives
            // 15:00.
            val customReminderTime = LocalDateTime.now().plusHours(1).withMinute(0)

            dialog.setDate(customReminderTime.toLocalDate())
            dialog.setTime(customReminderTime.toLocalTime())

            // The picker is shown on the parent manager before this sheet dismisses; on this path
            // this sheet sets no result itself.
            dialog.show(parentFragmentManager, "DateAndTimePickerBottomSheetFragment")

            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        // The binding is created here rather than in onCreateView because the dialog hosts the
        // layout directly through setContentView.
        _binding = ReminderDateTimePickerBinding.inflate(LayoutInflater.from(dialog.context))

        dialog.setContentView(binding.root)

        setupQuickOptions()

        binding.card.setCardBackgroundColor(outlineColor)
        binding.card.strokeColor = outlineColor

        // The root's parent exists only after setContentView, so this must follow it;
        // skipCollapsed makes a downward drag go straight to hidden instead of stopping collapsed.
        behavior = BottomSheetBehavior.from((binding.root.parent as View))
        behavior.skipCollapsed = true

        // Captured once so each inset pass adds the navigation bar height to the original padding
        // rather than to the previous result.
        val basePaddingBottom = binding.contentLayout.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.contentLayout) { view, insets ->
            val navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            view.setPaddingBottom(basePaddingBottom + navigationBarInsets.bottom)

            insets
        }

        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.run {
            // Width is the screen width capped at 480 dp, e.g. a 1080 px phone at 3x density keeps
            // 1080 px while a 2560 px tablet at 2x gets 960 px.
            val newWidth = min(resources.displayMetrics.widthPixels, 480.dpToPx)
            setLayout(
                newWidth,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }

        // Forced on each start, after the window layout is set, so the sheet opens fully expanded.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
