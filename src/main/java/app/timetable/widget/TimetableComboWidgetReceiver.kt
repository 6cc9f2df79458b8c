/*
 * Serves the combined timetable widget and refreshes its state on each system update. It runs the
 * default Glance update first, then loads the upcoming-class info and writes it into the state of
 * the updated widget ids.
 */
package app.timetable.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import zalbevik.android.gradehelper.widgets.refreshAsync
import zalbevik.android.gradehelper.widgets.updateStates
import zalbevik.android.gradehelper.widgets.upcoming.TimetableUpcomingClassInfo
import zalbevik.android.gradehelper.widgets.upcoming.TimetableUpcomingClassStateDefinition

class TimetableComboWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TimetableComboWidget()

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // The info is loaded once and shared by all ids in this update.
        refreshAsync { glanceAppWidget.updateStates(context, TimetableUpcomingClassStateDefinition, TimetableUpcomingClassInfo.load(context), appWidgetIds) }
    }
}
