/*
 * Wires back-button handling for an activity with a navigation drawer. register adds two callbacks
 * to the activity's OnBackPressedDispatcher: one steps back through the NavigationStack, and one
 * closes the drawer. DrawerStateListener keeps the drawer-closing callback enabled only while the
 * drawer is open. The dispatcher tries the most recently added enabled callback first, so the
 * drawer-closing callback takes the press whenever the drawer is open.
 */
package app.drawer

import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.navigation.AppCategory
import jj.NavigationStack

class DrawerMenuBinder(
    private val activity: AppCompatActivity,
    private val drawerLayout: DrawerLayout,
    private val navigationStack: NavigationStack,
    private val handler: NavigationHandler
) {

    /**
     * Both callbacks are bound to the activity's lifecycle, so the dispatcher drops them when the
     * activity is destroyed.
     */
    fun register() {
        val closeDrawerCallback = CloseDrawerCallback(this)
        drawerLayout.addDrawerListener(DrawerStateListener(closeDrawerCallback))

        val backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val category = navigationStack.previous()
                // NONE is handled like an empty stack, so it never becomes a navigation target.
                if (category != null && category != AppCategory.NONE) {
                    handler.navigateTo(category)
                } else {
                    // Temporarily disable this callback so the dispatcher falls through to the default back handling
                    this.isEnabled = false
                    // While this callback is disabled, the press goes to the next enabled callback
                    // or to the activity's default handling, such as finishing it. Re-enabling it
                    // afterwards lets later presses reach it again.
                    activity.onBackPressedDispatcher.onBackPressed()
                    this.isEnabled = true
                }
            }
        }

        // A result with opened = true disables this callback. A missing key counts as false and
        // enables it again.
        activity.supportFragmentManager.setFragmentResultListener("on_menu_toggle", activity) { _, result ->
            backCallback.isEnabled = !result.getBoolean("opened", false)
        }

        activity.onBackPressedDispatcher.addCallback(activity, backCallback)
        activity.onBackPressedDispatcher.addCallback(activity, closeDrawerCallback)
    }

    class DrawerStateListener(private val closeDrawerCallback: CloseDrawerCallback) : DrawerLayout.SimpleDrawerListener() {
        override fun onDrawerOpened(drawerView: View) {
            closeDrawerCallback.isEnabled = true
        }

        override fun onDrawerClosed(drawerView: View) {
            closeDrawerCallback.isEnabled = false
        }
    }

    /**
     * Starts disabled, so back presses reach the navigation callback until the drawer opens.
     */
    class CloseDrawerCallback(private val binder: DrawerMenuBinder) : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            binder.drawerLayout.closeDrawer(GravityCompat.START)
        }
    }
}
