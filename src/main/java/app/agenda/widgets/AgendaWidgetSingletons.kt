/*
 * Supplies the agenda list widget with shared composables: a primary-coloured progress indicator,
 * two list items that show the date empty view, a 12dp gap item and a tinted book icon. The
 * LazyItemScope receivers mean the items can only be invoked inside a Glance lazy list item.
 */
package app.agenda.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.appwidget.CircularProgressIndicator
import androidx.glance.appwidget.lazy.LazyItemScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.size
import androidx.glance.GlanceTheme as AppTheme
import app.widgets.agenda.AgendaComponents
import zalbevik.android.gradehelper.R

object AgendaWidgetSingletons {

    // Loading state shown while the agenda is being loaded
    val dividerComposable: @Composable () -> Unit = {
        CircularProgressIndicator(color = AppTheme.colors.primary)
    }

    /**
     * Shows AgendaComponents.DateEmptyView; secondSpacerItem renders the same view.
     */
    val firstSpacerItem: @Composable LazyItemScope.() -> Unit = {
        AgendaComponents.DateEmptyView()
    }

    val secondSpacerItem: @Composable LazyItemScope.() -> Unit = {
        AgendaComponents.DateEmptyView()
    }

    /**
     * Only the height is set, so this item adds a 12dp vertical gap between rows.
     */
    val spacer12dpItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(GlanceModifier.height(12.dp))
    }

    /**
     * The icon has no content description, so it is treated as decorative at 48dp.
     */
    val bookIconComposable: @Composable () -> Unit = {
        Image(
            provider = ImageProvider(R.drawable.ic_book_outline),
            contentDescription = null,
            modifier = GlanceModifier.size(48.dp),
            colorFilter = ColorFilter.tint(AppTheme.colors.primary),
        )
    }
}
