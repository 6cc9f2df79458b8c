/*
 * Supplies fixed Glance composable lambdas that the agenda widget reuses: a divider followed by an
 * 8 dp gap, an empty row body, a bare divider, and small tinted icons. Each lambda is created once
 * when the object is initialised and stored in a private field. Its getter always returns that
 * same instance, because nothing in the object reassigns the field.
 */
package app.widgets.agenda

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.size
import components.WidgetTheme
import zalbevik.android.gradehelper.R

object AgendaComposableSingletons {
  //region Column content
  private var columnContent: @Composable ColumnScope.() -> Unit = {
    AgendaDivider()
    Spacer(GlanceModifier.height(8.dp))
  }
  /**
   * Meant for column children, so the divider and the 8 dp spacer are laid out vertically.
   */
  fun getColumnContent(): @Composable ColumnScope.() -> Unit {
    return columnContent
  }
  //endregion

  //region Empty row content
  private var emptyRowContent: @Composable RowScope.() -> Unit = {
  }
  /**
   * A row body that draws nothing.
   */
  fun getEmptyRowContent(): @Composable RowScope.() -> Unit {
    return emptyRowContent
  }
  //endregion

  //region Divider content
  private var dividerContent: @Composable () -> Unit = {
    AgendaDivider()
  }
  fun getDividerContent(): @Composable () -> Unit {
    return dividerContent
  }
  //endregion

  //region Bell icon
  private var bellIconContent: @Composable () -> Unit = {
    Image(
      provider = ImageProvider(R.drawable.ic_bell_outline),
      contentDescription = null,
      modifier = GlanceModifier.size(14.dp),
      colorFilter = ColorFilter.tint(WidgetTheme.colors.iconTint),
    )
  }
  /**
   * The tint colour is read from WidgetTheme when the lambda is composed, not when the object is
   * created, so it follows the theme that is current at that point.
   */
  fun getBellIconContent(): @Composable () -> Unit {
    return bellIconContent
  }
  //endregion

  //region Paperclip icon
  private var paperclipIconContent: @Composable () -> Unit = {
    Image(
      provider = ImageProvider(R.drawable.ic_paperclip),
      contentDescription = null,
      modifier = GlanceModifier.size(14.dp),
      colorFilter = ColorFilter.tint(WidgetTheme.colors.iconTint),
    )
  }
  fun getPaperclipIconContent(): @Composable () -> Unit {
    return paperclipIconContent
  }
  //endregion
}
