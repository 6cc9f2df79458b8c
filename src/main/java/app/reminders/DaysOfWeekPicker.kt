/*
 * Shows a multi-choice dialog of the days of the week and passes the chosen days to a callback as
 * a set of DayOfWeek values. createDaysOfWeekPicker preselects the days saved in NotificationPrefs
 * and then delegates to buildDaysOfWeekPicker, which a caller can also use directly with its own
 * starting set. Neither method saves the selection; that is left to the callback.
 */
package app.reminders

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import zalbevik.android.gradehelper.R
import java.time.DateTimeException
import java.time.DayOfWeek

internal object DaysOfWeekPicker {
    @JvmStatic
    fun createDaysOfWeekPicker(
            context: Context,
            callback: ((Set<DayOfWeek>) -> Unit)?): MaterialDialog {
        val prefs = NotificationPrefs(context)
        val activeDays = prefs.daysOfWeek
        return buildDaysOfWeekPicker(context, activeDays, callback)
    }

    @JvmStatic
    fun buildDaysOfWeekPicker(
            context: Context,
            activeDays: Set<DayOfWeek>,
            callback: ((Set<DayOfWeek>) -> Unit)?): MaterialDialog {
        return MaterialDialog(context).apply {
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)

            title(R.string.settings_notifications_days_of_week)

            positiveButton(R.string.label_select)
            negativeButton(R.string.label_cancel)

            // List indices are zero-based, DayOfWeek values start at 1 (Monday)
            listItemsMultiChoice(res = R.array.spinner_days,
                    initialSelection = activeDays.map { it.value - 1 }
                            .toIntArray()) { _, indices, _ ->
                if (callback != null) {
                    // Each index i becomes DayOfWeek.of(i + 1), so index 0 gives MONDAY and index
                    // 6 gives SUNDAY. An index past 6 throws DateTimeException and is dropped, so
                    // it never fails the callback.
                    callback(indices.toTypedArray().mapNotNull { i ->
                        try {
                            DayOfWeek.of(i + 1)
                        } catch (e: DateTimeException) {
                            null
                        }
                    }.toSet())
                }
            }
        }
    }
}
