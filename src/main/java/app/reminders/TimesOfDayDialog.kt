/*
 * Builds a multi-choice dialog that lists the digest times in clock order, all ticked at first,
 * and reports every choice through one callback. Changing the ticks sends the ticked subset, which
 * may be empty. The neutral button opens a time picker in the device's 12- or 24-hour format, and
 * a confirmed pick sends the starting set plus that time.
 */
package app.reminders

import android.content.Context
import android.text.format.DateFormat
import androidx.fragment.app.FragmentManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import zalbevik.android.gradehelper.R
import java.time.LocalTime

/**
 * Picks the times of day of the agenda digest: the chosen times stay ticked (unticking drops one),
 * and "Add a time" opens a time picker whose choice joins them. The callback gets the new set.
 */
object TimesOfDayDialog {

    fun createTimesOfDayDialog(context: Context, manager: FragmentManager, callback: (Set<LocalTime>) -> Unit): MaterialDialog =
        create(context, NotificationPrefs(context).timesOfDay, manager, callback)

    fun create(context: Context, times: Set<LocalTime>, manager: FragmentManager, callback: (Set<LocalTime>) -> Unit): MaterialDialog {
        // Sorting fixes one order for both the labels and the index lookup in the selection
        // callback, so list index i always means sorted[i].
        val sorted = times.sorted()
        return MaterialDialog(context).apply {
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            title(R.string.settings_notifications_time_of_day)
            listItemsMultiChoice(
                items = sorted.map { ReminderFormatter.formatTimes(context, setOf(it)) },
                initialSelection = sorted.indices.toList().toIntArray(),
                allowEmptySelection = true
            ) { _, indices, _ -> callback(indices.map { sorted[it] }.toSet()) }
            positiveButton(R.string.label_select)
            negativeButton(R.string.label_cancel)
            neutralButton(R.string.settings_notifications_add_time) {
                val format = if (DateFormat.is24HourFormat(context)) TimeFormat.CLOCK_24H else TimeFormat.CLOCK_12H
                val picker = MaterialTimePicker.Builder().setTimeFormat(format).setHour(17).build()
                // Adds to the times passed in, not to the ticked subset, so earlier unticking is
                // not carried over. Picking a time that is already present leaves the set
                // unchanged.
                picker.addOnPositiveButtonClickListener { callback(times + LocalTime.of(picker.hour, picker.minute)) }
                picker.show(manager, "times_of_day")
            }
        }
    }
}
