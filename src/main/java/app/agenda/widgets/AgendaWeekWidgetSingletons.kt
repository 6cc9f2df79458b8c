/*
 * Keeps the week agenda widget's composable pieces as single shared lambdas: a progress indicator
 * in the theme's primary colour, two empty RowScope slots and a tinted book icon. The lambdas read
 * AppTheme colours when invoked, so they must run inside a GlanceTheme composition.
 */
package app.agenda.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.appwidget.CircularProgressIndicator
import androidx.glance.layout.RowScope
import androidx.glance.layout.size
import androidx.glance.GlanceTheme as AppTheme
import zalbevik.android.gradehelper.R

/**
 * Because these are vals on an object, each lambda is created once and the same instance is reused
 * on every composition.
 */
object AgendaWeekWidgetSingletons {
    // Loading state shown while the agenda is being loaded
    val dividerComposable: @Composable () -> Unit = {
        CircularProgressIndicator(
            color = AppTheme.colors.primary,
        )
    }

    // Row content is intentionally empty
    val firstRowItem: @Composable RowScope.() -> Unit = {
    }

    // Row content is intentionally empty
    val secondRowItem: @Composable RowScope.() -> Unit = {
    }

    /**
     * The icon has no content description, so it is treated as decorative; the tint recolours it
     * with the theme primary.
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
