/*
 * Builds a bottom sheet where the user picks a weekday from a spinner and a time from a Material
 * time picker, then passes the combination to a callback as a LocalDateTime. Each dialog gets its
 * own Ref holder. The picker's positive-button listener writes the time into that holder, and
 * confirmDayTime reads it when Select is pressed. Since auto-dismiss is off, confirmDayTime closes
 * the sheet itself, and only once both a day and a time are present. Otherwise it shows a toast
 * and leaves the sheet open. The returned date carries meaning only through its weekday and time.
 */
package app.dialog

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import app.livedata.resolveAttributeData
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.google.android.material.timepicker.MaterialTimePicker
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.customview.customView
import zalbevik.android.gradehelper.R
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.TemporalAdjusters
import kotlin.jvm.internal.Ref
import util.ext.is24HourFormat

object DayTimeDialogFactory {

    @JvmStatic
    fun createDayTimeDialog(
        context: Context,
        behavior: BottomSheet,
        fm: FragmentManager,
        callback: ((LocalDateTime) -> Unit)?
    ): MaterialDialog {
        // Spinner position i is read as weekdays[i], so R.array.spinner_days has to list days in
        // this Monday-first order. Any position outside 0..6 yields null in confirmDayTime.
        val weekdays =
            arrayOf(
                DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY,
                DayOfWeek.FRIDAY, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY
            )
        // The holder is shared by the picker listener and the Select handler. It stays null until
        // a time is confirmed in the picker, and while it is null, selection is refused.
        val selectedTimeHolder = Ref.ObjectRef<LocalTime?>()
        // The clicked view is passed along so the picker can write the formatted time back into
        // it.
        val onTimeClick = View.OnClickListener {
            showTimePicker(context, fm, selectedTimeHolder, it)
        }

        return MaterialDialog(context, behavior).apply {
            customView(R.layout.dialog_day_time, scrollable = false)
            // The buttons close the sheet themselves, so a failed validation leaves it open.
            noAutoDismiss()
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)

            title(R.string.daytime_dialog_title)
            negativeButton(R.string.label_cancel) { it.dismiss() }
            positiveButton(R.string.label_select) {
                confirmDayTime(
                    weekdays,
                    selectedTimeHolder,
                    callback,
                    context,
                    it
                )
            }

            getCustomView().also { content ->
                val spinner = content.findViewById<Spinner>(R.id.spinner)
                val textTime = content.findViewById<TextView>(R.id.tvHour)

                val adapter = ArrayAdapter.createFromResource(
                    context,
                    R.array.spinner_days,
                    android.R.layout.simple_spinner_item
                )
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinner.adapter = adapter
                // The spinner starts on position 0, which is Monday. Passing false applies the
                // selection without animating it.
                spinner.setSelection(0, false)

                textTime.setOnClickListener(onTimeClick)
            }
        }
    }

    private fun showTimePicker(
        context: Context,
        fm: FragmentManager,
        holder: Ref.ObjectRef<LocalTime?>,
        textTime: View
    ) {
        // The picker always opens at the current hour and minute, not at a time chosen earlier.
        val now = LocalTime.now()
        val timePicker = MaterialTimePicker.Builder()
            .setTimeFormat(context.is24HourFormat())
            .setHour(now.hour)
            .setMinute(now.minute)
            .build().also {
                // Only the picker's positive button stores a time. Cancelling the picker leaves
                // the holder and the label unchanged.
                it.addOnPositiveButtonClickListener { _ ->
                    updateTimeText(holder, it, textTime, context)
                }
            }
        timePicker.show(fm, "TimePickerFragment")
    }

    private fun updateTimeText(
        holder: Ref.ObjectRef<LocalTime?>,
        timePicker: MaterialTimePicker,
        textTime: View,
        context: Context
    ) {
        // The hour and minute are read straight from the picker, so hour 14 and minute 5 give
        // 14:05.
        val selectedTime = LocalTime.of(timePicker.hour, timePicker.minute) ?: return
        holder.element = selectedTime

        (textTime as? TextView)?.let {
            // The SHORT localized style follows the device locale, so 14:05 shows as "2:05 PM" in
            // US English.
            it.text = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(selectedTime)
            // Once a time is set, the label is recolored with the theme's colorTextPrimary
            // attribute.
            it.setTextColor(context.resolveAttributeData(R.attr.colorTextPrimary))
        }
    }

    private fun confirmDayTime(
        weekdays: Array<DayOfWeek>,
        timeHolder: Ref.ObjectRef<LocalTime?>,
        callback: ((LocalDateTime) -> Unit)?,
        context: Context,
        dialog: MaterialDialog
    ) {
        // Extract day from the dialog's content spinner
        val day = weekdays.getOrNull(dialog.findViewById<Spinner>(R.id.spinner).selectedItemPosition)
        // getOrNull also covers position -1, which a spinner reports when nothing is selected. The
        // toast-and-return leaves the sheet open.
        if (day == null) {
            Toast.makeText(context, R.string.message_error, Toast.LENGTH_SHORT).show()
            return
        }

        // Extract time from holder
        val time = timeHolder.element
        // With no time picked yet, the user is warned and the sheet stays open so they can still
        // pick one.
        if (time == null) {
            Toast.makeText(context, R.string.daytime_dialog_time_not_set, Toast.LENGTH_SHORT)
                .show()
            return
        }

        // Anchor the time on LocalDate.MIN, moved to the chosen weekday
        callback?.invoke(
            LocalDateTime.of(LocalDate.MIN, time).with(TemporalAdjusters.nextOrSame(day))
        )
        // The sheet is dismissed only after the callback has run. A null callback still closes it.
        dialog.dismiss()
    }
}
