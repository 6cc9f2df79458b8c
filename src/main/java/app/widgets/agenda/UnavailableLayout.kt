/*
 * Shows a fallback widget layout: a message centred in the widget with a refresh button below it.
 * The button runs whatever Action the caller passes in.
 */
package app.widgets.agenda

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.Button
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.layout.Alignment
import androidx.glance.layout.padding
import androidx.glance.text.Text
import app.widgets.common.AppWidgetColumn
import app.widgets.common.stringResource as glanceStringResource
import zalbevik.android.gradehelper.R

@Composable
fun UnavailableLayout(
  onClick: Action,
) {
  AppWidgetColumn(
    verticalAlignment = Alignment.CenterVertically,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    // The 8 dp bottom padding separates the message from the button.
    Text(
      text = glanceStringResource(R.string.widget_unavailable_message),
      modifier = GlanceModifier.padding(bottom = 8.dp),
    )
    Button(
      text = glanceStringResource(R.string.widget_unavailable_action_refresh),
      onClick = onClick
    )
  }
}
