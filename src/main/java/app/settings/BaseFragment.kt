/*
 * Gives the settings fragments their colors, bar sizes and section headers as composables, all
 * resolved from the current Compose context. Backgrounds use the Material surface tones at levels
 * 0, 2 and 3. The bar heights come from the theme's actionBarSize and the status bar insets. The
 * two subclasses expose these same values under other names.
 */
package app.settings

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import com.google.android.material.elevation.SurfaceColors
import theme.primaryTextColor
import theme.secondaryTextColor

/**
 * A Compose settings page under PreferenceActivity's toolbar: the page pads itself below the status
 * bar and the toolbar, whose strip takes [scrolledBackgroundColor] once the content scrolls; rows
 * sit on [cardColor] cards over [backgroundColor].
 */
open class BaseFragment : Fragment() {

    @Composable
    fun backgroundColor(): Color = Color(SurfaceColors.SURFACE_0.getColor(LocalContext.current))

    @Composable
    fun scrolledBackgroundColor(): Color = Color(SurfaceColors.SURFACE_2.getColor(LocalContext.current))

    /**
     * Same tone as backgroundColor, SURFACE_0.
     */
    @Composable
    fun surfaceColor(): Color = backgroundColor()

    @Composable
    fun cardColor(): Color = Color(SurfaceColors.SURFACE_3.getColor(LocalContext.current))

    @Composable
    fun toolbarHeight(): Dp {
        // actionBarSize is read from the theme. If it is not set, getDimensionPixelSize returns
        // the default 0 and the page gets no toolbar padding.
        val attrs = LocalContext.current.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
        val px = attrs.getDimensionPixelSize(0, 0)
        // The TypedArray must be recycled once it has been read, and it must not be read after
        // this.
        attrs.recycle()
        // Converts with the current screen density; for example, 168 px at density 3.0 gives 56
        // dp.
        return with(LocalDensity.current) { px.toDp() }
    }

    @Composable
    fun statusBarHeight(): Dp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
}

/** BaseFragment under the names CloudSyncPreferenceFragment uses. */
open class BasePreferenceFragment : BaseFragment() {
    @Composable
    fun containerColor(): Color = backgroundColor()

    @Composable
    fun scrolledContainerColor(): Color = scrolledBackgroundColor()

    @Composable
    fun topInset(): Dp = statusBarHeight()

    @Composable
    fun topBarHeight(): Dp = toolbarHeight()
}

/** BaseFragment under the names NotificationPreferenceFragment and its views use. */
open class BaseComposeFragment : BaseFragment() {
    @Composable
    fun topBarHeight(): Dp = toolbarHeight()

    @Composable
    fun topBarInset(): Dp = statusBarHeight()

    /**
     * Returns a raw ARGB Int rather than a Compose Color; wrap it in Color(...) to use it in
     * Compose.
     */
    @Composable
    fun itemBackgroundColor(): Int = SurfaceColors.SURFACE_3.getColor(LocalContext.current)

    @Composable
    fun titleTextStyle(): TextStyle = MaterialTheme.typography.bodyLarge.copy(color = primaryTextColor())

    @Composable
    fun summaryTextStyle(): TextStyle = MaterialTheme.typography.bodyMedium.copy(color = secondaryTextColor())

    @Composable
    fun descriptionTextStyle(): TextStyle = MaterialTheme.typography.bodySmall.copy(color = secondaryTextColor())

    @Composable
    fun SectionTitle(modifier: Modifier, text: String) {
        // The padding is added after the caller's modifier, so it sits inside anything the caller
        // set.
        Text(text, modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp),
            color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }

    @Composable
    fun SectionDescription(modifier: Modifier, text: String) {
        Text(text, modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = descriptionTextStyle())
    }
}
