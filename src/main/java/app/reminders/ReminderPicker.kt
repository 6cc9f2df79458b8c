/*
 * Shows a single-choice dialog of how long before a class to notify: at the start, or 5, 15, 30 or
 * 60 minutes before. Choosing an item writes the minutes to NotificationPrefs.upcomingClassMinutes
 * and then runs the optional callback. A SparseIntArray maps between the stored minutes and the
 * list index in both directions.
 */
package app.reminders

import android.content.Context
import android.util.SparseIntArray
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import zalbevik.android.gradehelper.R

internal object ReminderPicker {
    @JvmStatic
    fun createReminderPicker(
            context: Context,
            callback: (() -> Unit)?): MaterialDialog {
        val prefs = NotificationPrefs(context)
        val activeMinutes = prefs.upcomingClassMinutes
        val choices = arrayOf(
                context.getString(R.string.settings_notifications_when_class_starts),
                context.getString(R.string.settings_notifications_minutes_to_upcoming_class_format, 5),
                context.getString(R.string.settings_notifications_minutes_to_upcoming_class_format, 15),
                context.getString(R.string.settings_notifications_minutes_to_upcoming_class_format, 30),
                context.getString(R.string.settings_notifications_minutes_to_upcoming_class_format, 60))

        // Minutes before the class -> index of the matching choice
        val choiceValueMap = SparseIntArray().apply {
            put(0, 0)
            put(5, 1)
            put(15, 2)
            put(30, 3)
            put(60, 4)
        }

        return MaterialDialog(context).apply {
            title(R.string.settings_notifications_notify_upcoming_classes)

            positiveButton(R.string.label_select)
            negativeButton(R.string.label_cancel)

            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)

            listItemsSingleChoice(items = choices.toList(),
                    initialSelection = choiceValueMap.get(activeMinutes, -1)) { _, value, _ ->
                val timeMinutes = choiceValueMap.keyAt(choiceValueMap.indexOfValue(value))
                prefs.upcomingClassMinutes = timeMinutes

                if (callback != null) {
                    callback()
                }
            }
        }
    }
}
