/*
 * Shows a bottom sheet where the user picks a date, either from three quick buttons (today,
 * tomorrow, a week ahead) or from a full calendar picker. The chosen date goes to the activity's
 * supportFragmentManager as a fragment result under "DatePickerBottomSheetDialog_result", with the
 * key "date" holding DateConverter.fromLocalDate's output. onCreate builds the weekday formatter
 * before onCreateDialog inflates the binding and calls bindViews, which uses it to label the
 * buttons. onStart relies on the behavior set in onCreateDialog to size and expand the sheet, and
 * onDestroyView drops the binding.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.datepicker.MaterialDatePicker
import converter.DateConverter
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.DialogDatePickerBinding
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.min
import util.ext.StringUtils
import util.ext.dpToPx
import util.ext.setPaddingBottom
import util.ext.toEpochMillis
import util.ext.toLocalDate
import util.ext.utcCalendar

class DatePickerBottomSheet : BaseBottomSheet() {

    /**
     * Supplies the optional title and the calendar's initial date; saveDateAsync and saveNameAsync
     * write into it.
     */
    private val viewModel by viewModels<DatePickerViewModel>()
    private lateinit var behavior: BottomSheetBehavior<View>
    /**
     * Non-null only from onCreateDialog until onDestroyView; requireBinding throws outside that
     * window.
     */
    private var binding: DialogDatePickerBinding? = null
    private lateinit var dateFormat: DateTimeFormatter

    private fun requireBinding(): DialogDatePickerBinding = binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val localeCompat = MyApplication.getLocale(requireContext())
        // "EEE" yields the abbreviated weekday name in the app's locale, e.g. "Mon" for an English
        // locale, later passed through StringUtils.capitalize.
        dateFormat = DateTimeFormatter.ofPattern("EEE", localeCompat)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.binding = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)

        // Inflated with the dialog's context so the views pick up the dialog theme.
        binding = DialogDatePickerBinding.inflate(LayoutInflater.from(dialog.context))
        dialog.setContentView(requireBinding().root)

        bindViews()

        // Background color
        requireBinding().card.apply {
            setCardBackgroundColor(outlineColor)
            strokeColor = outlineColor
        }

        // Set behavior
        behavior = BottomSheetBehavior.from(requireBinding().root.parent as View)
        behavior.isHideable = true

        // Add bottom inset
        requireBinding().layoutContent.let {
            // Captured once so each insets pass adds to the original padding instead of stacking,
            // e.g. 16px base plus a 48px navigation bar always gives 64px.
            val bottomPadding = requireBinding().layoutContent.paddingBottom
            ViewCompat.setOnApplyWindowInsetsListener(it) { v, insets ->
                v.setPaddingBottom(bottomPadding + insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom)
                insets
            }
        }

        return dialog
    }

    override fun onStart() {
        super.onStart()

        // Dialog is at most 480dp wide
        dialog?.run {
            // 480dp is converted to pixels and capped by the screen width, e.g. at density 3 it is
            // 1440px, so a 1080px-wide phone stays at 1080px.
            val width = min(resources.displayMetrics.widthPixels, 480.dpToPx())
            window?.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        // Expand bottom sheet on start
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun bindViews() {
        // Computed once when the views bind; the click listeners capture these values.
        val today = LocalDate.now()
        val tomorrow = today.plusDays(1)
        val nextWeek = today.plusDays(7)

        // Set title
        requireBinding().tvTitle.text = viewModel.title
            ?: getString(R.string.event_commit_add_date)

        // Set date labels
        requireBinding().tvToday.text = StringUtils.capitalize(dateFormat.format(today))
        requireBinding().tvTomorrow.text = StringUtils.capitalize(dateFormat.format(tomorrow))
        requireBinding().tvNextWeek.text = StringUtils.capitalize(dateFormat.format(nextWeek))

        // Button listeners
        requireBinding().btnToday.setOnClickListener { onTodayClicked(today, it) }
        requireBinding().btnTomorrow.setOnClickListener { onTomorrowClicked(tomorrow, it) }
        requireBinding().btnNextWeek.setOnClickListener { onNextWeekClicked(nextWeek, it) }
        requireBinding().btnPickDate.setOnClickListener { showDatePicker(it) }
    }

    /**
     * Publishes the date on the activity's fragment manager, so a listener must be registered
     * there under the same key, then closes the sheet.
     */
    private fun onTodayClicked(today: LocalDate, view: View) {
        @Suppress("RestrictedApi")
        activity?.supportFragmentManager?.setFragmentResult(
            "DatePickerBottomSheetDialog_result", bundleOf("date" to DateConverter.fromLocalDate(today))
        )
        this.dismiss()
    }

    private fun onTomorrowClicked(tomorrow: LocalDate, view: View) {
        @Suppress("RestrictedApi")
        activity?.supportFragmentManager?.setFragmentResult(
            "DatePickerBottomSheetDialog_result", bundleOf("date" to DateConverter.fromLocalDate(tomorrow))
        )
        this.dismiss()
    }

    private fun onNextWeekClicked(nextWeek: LocalDate, view: View) {
        @Suppress("RestrictedApi")
        activity?.supportFragmentManager?.setFragmentResult(
            "DatePickerBottomSheetDialog_result", bundleOf("date" to DateConverter.fromLocalDate(nextWeek))
        )
        this.dismiss()
    }

    private fun showDatePicker(view: View) {
        // Preselects the view model's date, falling back to today, passed to the picker as epoch
        // millis.
        val date = viewModel.date ?: LocalDate.now()
        val datePicker = MaterialDatePicker.Builder.datePicker()
            .setSelection(date.toEpochMillis())
            .build()
        datePicker.addOnPositiveButtonClickListener {
            // The picker reports its selection as UTC millis; reading it through a UTC calendar
            // keeps the same calendar day whatever the device time zone.
            with(utcCalendar()) {
                timeInMillis = it
                @Suppress("RestrictedApi")
                datePicker.activity?.supportFragmentManager?.setFragmentResult(
                    "DatePickerBottomSheetDialog_result",
                    bundleOf("date" to DateConverter.fromLocalDate(toLocalDate()))
                )
            }
        }
        // Shown on the parent's fragment manager so the picker outlives this sheet, which is
        // dismissed on the next line; the result is therefore sent through the picker's own
        // activity.
        datePicker.show(parentFragmentManager, "DatePickerFragment")
        this.dismiss()
    }

    /**
     * launchWhenCreated suspends the block until the lifecycle is at least CREATED; the returned
     * Job is exposed to the caller.
     */
    fun saveDateAsync(date: LocalDate) = lifecycleScope.launchWhenCreated {
        viewModel.saveDate(date)
    }

    fun saveNameAsync(text: String) = lifecycleScope.launchWhenCreated {
        viewModel.saveName(text)
    }

    companion object
}
