/*
 * Carries the XML colour resources into Compose. AppTheme reads each colour in the composition,
 * feeds the same values to a dark or light Material 3 scheme, and swaps the app font into five
 * type styles. The text-colour helpers read the same resources directly.
 * calculateWindowSizeClasses turns the current window's pixel bounds into dp size classes, and
 * applyNavOptions prepares a navigation builder to clear the back stack.
 */
package theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.navigation.NavController
import androidx.navigation.NavOptionsBuilder
import androidx.window.layout.WindowMetricsCalculator
import zalbevik.android.gradehelper.R

/** The app theme for Compose content: the colours of the XML AppTheme (values and values-night) and the app font. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // colorResource resolves against the current configuration, so in night mode these are already
    // the values-night colours. The two schemes get identical inputs and differ only in the
    // defaults for roles not set here.
    val primary = colorResource(R.color.colorPrimary)
    val onPrimary = colorResource(R.color.colorOnPrimary)
    val primaryContainer = colorResource(R.color.colorPrimaryContainer)
    val onPrimaryContainer = colorResource(R.color.colorOnPrimaryContainer)
    val secondary = colorResource(R.color.colorSecondary)
    val background = colorResource(R.color.colorBackground)
    val surface = colorResource(R.color.colorSurface)
    val surfaceVariant = colorResource(R.color.colorSurfaceVariant)
    val outline = colorResource(R.color.colorOutline)
    // The text colours also serve as onSurface and onBackground, so body text in Material
    // components matches primaryTextColor().
    val onSurface = colorResource(R.color.text_primary)
    val onSurfaceVariant = colorResource(R.color.text_secondary)
    // isSystemInDarkTheme reads the configuration's night mode, the same setting that selects
    // values-night.
    val colors = if (isSystemInDarkTheme()) {
        darkColorScheme(
            primary = primary, onPrimary = onPrimary, primaryContainer = primaryContainer,
            onPrimaryContainer = onPrimaryContainer, secondary = secondary, background = background,
            onBackground = onSurface, surface = surface, onSurface = onSurface,
            surfaceVariant = surfaceVariant, onSurfaceVariant = onSurfaceVariant, outline = outline,
        )
    } else {
        lightColorScheme(
            primary = primary, onPrimary = onPrimary, primaryContainer = primaryContainer,
            onPrimaryContainer = onPrimaryContainer, secondary = secondary, background = background,
            onBackground = onSurface, surface = surface, onSurface = onSurface,
            surfaceVariant = surfaceVariant, onSurfaceVariant = onSurfaceVariant, outline = outline,
        )
    }
    // Styles not copied below (display, headline, titleSmall, bodySmall, labelMedium, labelSmall)
    // keep the default font.
    val base = Typography()
    val font = AppFonts.productSansFamily
    MaterialTheme(
        colorScheme = colors,
        typography = Typography(
            titleLarge = base.titleLarge.copy(fontFamily = font),
            titleMedium = base.titleMedium.copy(fontFamily = font),
            bodyLarge = base.bodyLarge.copy(fontFamily = font),
            bodyMedium = base.bodyMedium.copy(fontFamily = font),
            labelLarge = base.labelLarge.copy(fontFamily = font),
        ),
        content = content,
    )
}

/**
 * Reads the resource, not MaterialTheme, so it gives the same colour inside or outside AppTheme.
 */
@Composable
fun primaryTextColor(): Color = colorResource(R.color.text_primary)

@Composable
fun secondaryTextColor(): Color = colorResource(R.color.text_secondary)

@Composable
fun rippleColor(): Color = colorResource(R.color.colorPrimary)

/** Width and height classes of the activity's window (Material breakpoints: 600/840dp wide, 480/900dp high). */
fun calculateWindowSizeClasses(activity: Activity): Pair<WindowSizeClass, WindowSizeClass> {
    // The bounds are in pixels and cover the whole current window; dividing by density gives dp.
    val bounds = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity).bounds
    val density = activity.resources.displayMetrics.density
    val width = bounds.width() / density
    val height = bounds.height() / density
    // For example, 1080 px at density 2.625 is about 411dp, which is COMPACT, and 1600 px at
    // density 2.0 is 800dp, which is MEDIUM.
    val widthClass = when {
        width < 600f -> WindowSizeClass.COMPACT
        width < 840f -> WindowSizeClass.MEDIUM
        else -> WindowSizeClass.EXPANDED
    }
    // Height has its own breakpoints; 2340 px at density 2.625 is about 891dp, which is MEDIUM.
    val heightClass = when {
        height < 480f -> WindowSizeClass.COMPACT
        height < 900f -> WindowSizeClass.MEDIUM
        else -> WindowSizeClass.EXPANDED
    }
    return widthClass to heightClass
}

/** A top-level screen replaces the back stack: pops up to the graph's start, one copy on top. */
fun applyNavOptions(builder: NavOptionsBuilder, navController: NavController) {
    // Popping up to the graph's own id with inclusive removes every entry, the start destination
    // included, so the new screen is left alone on the stack. launchSingleTop stops a second copy
    // when that screen is already on top.
    builder.popUpTo(navController.graph.id) { inclusive = true }
    builder.launchSingleTop = true
}
