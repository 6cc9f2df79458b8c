package zalbevik.android.gradehelper

import androidx.fragment.app.Fragment

/**
 * The base of the category screens: tells them how the main screen around them is laid out, so
 * that they can keep their content clear of the navigation rail or the permanent drawer.
 */
open class BaseFragment : Fragment() {

    /** Whether the screen uses the board styling; screens with a board layout override it. */
    open val isBoardLayout: Boolean get() = false

    /** A large screen: the main screen shows the navigation rail. */
    fun isTablet(): Boolean = (activity as? MainActivity)?.isNavigationRailVisible() == true

    fun hasNavigationRail(): Boolean = isTablet()
    fun usesNavigationRail(): Boolean = isTablet()
    val navigationRailShown: Boolean get() = isTablet()

    /** The drawer slides over the content (true) rather than standing beside it. */
    fun isNavDrawerExpanded(): Boolean = (activity as? MainActivity)?.isDrawerModal() != false

    fun isNavigationDrawerCollapsed(): Boolean = isNavDrawerExpanded()
    fun usesNavigationDrawer(): Boolean = isNavDrawerExpanded()
    val navDrawerSetup: Boolean get() = isNavDrawerExpanded()

    /** The window is wide enough to show a list and its details side by side. */
    fun isTwoPane(): Boolean = resources.configuration.screenWidthDp >= 840

    fun isEmbedded(): Boolean = isTwoPane()
    val twoPane: Boolean get() = isTwoPane()

    /** The content sits on an elevated surface beside the rail. */
    fun isSurfaceElevated(): Boolean = isTablet()

    fun hasSurfaceBackground(): Boolean = isSurfaceElevated()
}
