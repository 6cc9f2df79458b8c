/*
 * Runs the app's main screen. The categories are listed in a navigation drawer and, on windows at
 * least 600 dp wide, in a navigation rail. Picking one in either calls navigateTo, which records
 * it on the navigation stack, checks it in both menus, sets the toolbar title and label, and swaps
 * the category's fragment into the container. The current category is saved with the instance
 * state and restored when the activity is recreated. On a fresh start it comes from the launching
 * intent's extra, then the stored default. Invitation links are opened both in onCreate and in
 * onNewIntent.
 */
package zalbevik.android.gradehelper

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import app.collaborative.CollaborativeTimetableHandleInvitationBottomSheetFragment
import app.drawer.DrawerMenuBinder
import app.drawer.NavigationHandler
import app.link.InvitationLinkActions
import app.livedata.AppRater
import app.navigation.AppCategory
import calendar.CalendarFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.google.android.material.navigationrail.NavigationRailView
import jj.NavigationStack
import agenda.AgendaFragment
import app.subjects.SubjectListFragment
import subjects.SubjectsFragment
import zalbevik.android.gradehelper.home.HomeFragment
import zalbevik.android.gradehelper.presentation.attendance.AttendanceFragment
import zalbevik.android.gradehelper.presentation.timetable.fragment.TimetableHostFragment
import zalbevik.android.gradehelper.settings.PreferenceActivity
import zalbevik.android.gradehelper.teachers.TeachersFragment
import zalbevik.android.gradehelper.widgets.agenda.AgendaWidgetAddActivity

/**
 * The main screen: a toolbar, the navigation drawer with the categories, and the current
 * category's screen. Back returns to the previous category, then leaves.
 */
class MainActivity : BaseActivity(), NavigationHandler {

    /**
     * Gets a push from every navigateTo call, including repeats of the current category. The same
     * instance is shared with DrawerMenuBinder.
     */
    private val navigationStack = NavigationStack()
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var navigationRail: NavigationRailView

    /**
     * Starts as NONE, so the first navigateTo to any real category always builds its screen.
     */
    var currentCategory: AppCategory = AppCategory.NONE
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = ActivityCompat.requireViewById<MaterialToolbar>(this, R.id.toolbar)
        setSupportActionBar(toolbar)
        drawerLayout = ActivityCompat.requireViewById(this, R.id.drawer_layout)
        navigationView = ActivityCompat.requireViewById(this, R.id.navigation_view)

        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
        drawerLayout.addDrawerListener(toggle)
        // Syncs the toolbar's drawer icon with whether the drawer is open now.
        toggle.syncState()
        // Tells DrawerMenuBinder whether the menu is open, so back closes it before leaving the category.
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) = onMenuToggled(true)
            override fun onDrawerClosed(drawerView: View) = onMenuToggled(false)
        })

        // Each item's id is the category's id, so a selected item maps back through
        // AppCategory.fromId. Its position in the list sets its order.
        DRAWER_CATEGORIES.forEachIndexed { order, category ->
            navigationView.menu.add(Menu.NONE, category.id, order, category.labelRes).isCheckable = true
        }
        // Below the categories, the screens the drawer starts: planners, account and the settings pages.
        navigationView.menu.add(Menu.FIRST, R.id.nav_planners, DRAWER_CATEGORIES.size, R.string.drawer_planners).intent =
            Intent().setClassName(this, "zalbevik.android.gradehelper.settings.PlannersActivity")
        // The accounts item and the settings pages share Menu.NONE as their id. Only their intent
        // tells them apart, and the selection listener starts that intent.
        navigationView.menu.add(Menu.FIRST, Menu.NONE, DRAWER_CATEGORIES.size, R.string.settings_activity_label_accounts).intent =
            Intent().setClassName(this, "zalbevik.android.gradehelper.settings.AccountActivity")
        // Each page passes its number as the "Type" extra. For example, the cloud sync entry sends
        // Type 4.
        SETTINGS_PAGES.forEach { (type, label) ->
            navigationView.menu.add(Menu.FIRST, Menu.NONE, DRAWER_CATEGORIES.size, label).intent =
                Intent(this, PreferenceActivity::class.java).putExtra("Type", type)
        }
        // An item with an intent starts that activity. Any other item navigates to its category.
        // In both cases the drawer then closes.
        navigationView.setNavigationItemSelectedListener { item ->
            if (item.intent != null) startActivity(item.intent) else navigateTo(AppCategory.fromId(item.itemId))
            drawerLayout.closeDrawer(GravityCompat.START)
            // Returning true lets the drawer show the item as selected.
            true
        }

        // The rail holds as many categories as it can; the drawer, opened from its header, holds all.
        navigationRail = ActivityCompat.requireViewById(this, R.id.navigation_rail)
        // Uses the same 600 dp test that BaseFragment reads through isNavigationRailVisible.
        navigationRail.visibility = if (isNavigationRailVisible()) View.VISIBLE else View.GONE
        // With eight categories, any beyond the rail's maxItemCount appear only in the drawer. For
        // example, with a limit of 7, TEACHERS is in the drawer alone.
        DRAWER_CATEGORIES.take(navigationRail.maxItemCount).forEachIndexed { order, category ->
            navigationRail.menu.add(Menu.NONE, category.id, order, category.labelRes).setIcon(R.drawable.ic_circle)
        }
        // With no header view, the rail gives no way to open the drawer.
        navigationRail.headerView?.setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
        navigationRail.setOnItemSelectedListener { item ->
            navigateTo(AppCategory.fromId(item.itemId))
            true
        }
        DrawerMenuBinder(this, drawerLayout, navigationStack, this).register()
        // currentCategory is read at click time, so the button follows later category changes. A
        // null intent starts nothing.
        ActivityCompat.requireViewById<View>(this, R.id.addButton).setOnClickListener { addIntent(currentCategory)?.let(::startActivity) }

        // A restored category takes precedence over the intent, so recreation keeps the screen the
        // user was on.
        navigateTo(savedInstanceState?.let { AppCategory.fromId(it.getInt(KEY_CURRENT_CATEGORY)) } ?: startCategory(intent))
        // Both steps run only on first creation, so a rotation neither prompts again nor reopens
        // the invitation.
        if (savedInstanceState == null) AppRater.maybePromptRating(this)
        if (savedInstanceState == null) openInvitation(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as the category id and read back through AppCategory.fromId in onCreate.
        outState.putInt(KEY_CURRENT_CATEGORY, currentCategory.id)
    }

    private fun onMenuToggled(opened: Boolean) {
        // Posted as the "on_menu_toggle" fragment result with an "opened" flag, for fragments
        // listening in this fragment manager.
        supportFragmentManager.setFragmentResult("on_menu_toggle", bundleOf("opened" to opened))
    }

    /** What the add button opens: the Homework/Exam/Event question, the grade or the attendance form; the others add in their own screens. */
    private fun addIntent(category: AppCategory): Intent? = when (category) {
        // The three categories share one add screen. Types 0 and 1 select CommitActivity's grade
        // form and attendance form.
        AppCategory.HOME, AppCategory.AGENDA, AppCategory.CALENDAR -> Intent(this, AgendaWidgetAddActivity::class.java)
        AppCategory.GRADES -> Intent(this, CommitActivity::class.java).putExtra(CommitActivity.ENTITY_TYPE, 0)
        AppCategory.ATTENDANCE -> Intent(this, CommitActivity::class.java).putExtra(CommitActivity.ENTITY_TYPE, 1)
        else -> null
    }

    /** Asks the user to sign in, for the features that need an account. */
    fun showSignInPrompt() {
        MaterialDialog(this).show {
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            title(R.string.sign_in_prompt_title)
            message(R.string.account_sign_in_subtitle)
            negativeButton(R.string.label_cancel)
            positiveButton(R.string.sign_in_prompt_action) {
                // Opens the account screen by class name, as the drawer's accounts item does.
                startActivity(Intent().setClassName(this@MainActivity, "zalbevik.android.gradehelper.settings.AccountActivity"))
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A missing or unknown extra gives NONE and leaves the current category in place.
        val category = AppCategory.fromKey(intent.getStringExtra(KEY_OVERRIDE_IDENTIFIER))
        if (category != AppCategory.NONE) navigateTo(category)
        // Runs on every new intent. Intents without an invitation token return early inside
        // openInvitation.
        openInvitation(intent)
    }

    /** An invitation link opened in the app shows the invitation, to accept or decline. */
    private fun openInvitation(intent: Intent) {
        val token = InvitationLinkActions.tokenOf(intent.data) ?: return
        CollaborativeTimetableHandleInvitationBottomSheetFragment().run {
            // The token is loaded before the sheet is shown.
            loadInvitation(token)
            show(supportFragmentManager, CollaborativeTimetableHandleInvitationBottomSheetFragment::class.simpleName)
        }
    }

    /** The category of the extra sent by notifications and widgets, else the default tab, else Home. */
    private fun startCategory(intent: Intent): AppCategory {
        val override = AppCategory.fromKey(intent.getStringExtra(KEY_OVERRIDE_IDENTIFIER))
        if (override != AppCategory.NONE) return override
        val default = AppCategory.fromPreference(this)
        // The order is: intent extra, then the stored default, then HOME. For example, no extra
        // and no stored default gives HOME.
        return if (default != AppCategory.NONE) default else AppCategory.HOME
    }

    override fun navigateTo(category: AppCategory) {
        // The push happens before the equality check, so tapping the current category still
        // records it on the stack.
        navigationStack.push(category)
        // A repeat leaves the menus, title and fragment untouched.
        if (category == currentCategory) return
        currentCategory = category
        navigationView.setCheckedItem(category.id)
        // findItem returns null for categories that did not fit on the rail.
        navigationRail.menu.findItem(category.id)?.isChecked = true
        supportActionBar?.setTitle(category.labelRes)

        val screen = screenOf(category)
        val label = ActivityCompat.requireViewById<TextView>(this, R.id.category_label)
        label.setText(category.labelRes)
        // The plain category name is shown only when the category has no screen, as for NONE.
        label.visibility = if (screen == null) View.VISIBLE else View.GONE
        // Only HOME, AGENDA, CALENDAR, GRADES and ATTENDANCE show the add button.
        ActivityCompat.requireViewById<View>(this, R.id.addButton).visibility = if (addIntent(category) != null) View.VISIBLE else View.GONE
        val transaction = supportFragmentManager.beginTransaction()
        if (screen != null) {
            // A fragment of the same class already in the container, such as one restored after
            // recreation, is kept with its state. The new instance is then dropped.
            if (supportFragmentManager.findFragmentById(R.id.container)?.javaClass != screen.javaClass) transaction.replace(R.id.container, screen)
        } else {
            // A category with no screen empties the container, leaving only the label.
            supportFragmentManager.findFragmentById(R.id.container)?.let { transaction.remove(it) }
        }
        // commitNow applies the change at once, so the next navigateTo's findFragmentById already
        // sees this fragment.
        transaction.commitNow()
    }

    /** The screen of each category; a category without one shows its name. */
    private fun screenOf(category: AppCategory): Fragment? = when (category) {
        AppCategory.HOME -> HomeFragment()
        AppCategory.AGENDA -> AgendaFragment()
        AppCategory.CALENDAR -> CalendarFragment()
        AppCategory.SUBJECTS -> SubjectsFragment()
        AppCategory.GRADES -> SubjectListFragment()
        AppCategory.ATTENDANCE -> AttendanceFragment()
        AppCategory.TEACHERS -> TeachersFragment()
        AppCategory.TIMETABLE -> TimetableHostFragment()
        else -> null
    }

    /** The navigation rail stands beside the content on wide windows. */
    fun isNavigationRailVisible(): Boolean = resources.configuration.screenWidthDp >= 600

    /** The drawer slides over the content rather than standing beside it. */
    fun isDrawerModal(): Boolean = true

    companion object {
        /**
         * A string extra matched by AppCategory.fromKey. It is read both on first start and in
         * onNewIntent.
         */
        const val KEY_OVERRIDE_IDENTIFIER = "k_override_identifier"
        private const val KEY_CURRENT_CATEGORY = "k_current_category"

        /**
         * The order is the drawer order. The rail takes the first maxItemCount entries.
         */
        val DRAWER_CATEGORIES = listOf(
            AppCategory.HOME, AppCategory.AGENDA, AppCategory.CALENDAR, AppCategory.TIMETABLE,
            AppCategory.GRADES, AppCategory.SUBJECTS, AppCategory.ATTENDANCE, AppCategory.TEACHERS
        )

        /** PreferenceActivity's pages by their "Type" extra: general, notifications, timetable and calendar, cloud sync. */
        private val SETTINGS_PAGES = listOf(
            0 to R.string.drawer_settings, 1 to R.string.settings_notifications,
            2 to R.string.settings_activity_label_timetable_calendar, 4 to R.string.billing_perk_cloud_sync_title
        )
    }
}
