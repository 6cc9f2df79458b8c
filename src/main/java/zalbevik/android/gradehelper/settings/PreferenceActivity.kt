/*
 * Hosts one preference fragment chosen by the integer Type extra, under a toolbar whose title
 * names that page. Setup follows the same edge-to-edge pattern as the account screen, with an
 * insets listener on the root keeping the toolbar below the status bar. On the notification page
 * the options menu gets an item that opens the notification setup wizard, and the activity is
 * recreated when the wizard returns.
 */
package zalbevik.android.gradehelper.settings

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.ColorInt
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.google.android.material.elevation.SurfaceColors
import zalbevik.android.gradehelper.BaseActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.ThemeHelper
import databinding.PreferenceBinding
import util.ext.applyNavigationBarStyle
import livedata.initLiveData
import app.settings.CloudSyncPreferenceFragment
import app.settings.GeneralPreferenceFragment
import app.settings.NotificationPreferenceFragment
import app.settings.TimetablePreferenceFragment
import app.settings.notifications.NotificationSetupActivity

/**
 * Activity that handles all the raw preference fragments
 */
class PreferenceActivity : BaseActivity() {

    private lateinit var binding: PreferenceBinding

    /**
     * Computed from the theme on each read; used for the root background and the navigation bar.
     */
    private val backgroundColor: Int
        @ColorInt
        get() {
            return SurfaceColors.SURFACE_0.getColor(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        ThemeHelper.applyTheme(this)

        binding = PreferenceBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        // A missing extra gives 0, the general page.
        val type = intent.getIntExtra("Type", 0)

        // The "Type" extra selects which preference screen is shown
        val content: Fragment? = when (type) {
            // Only 0, 1, 2 and 4 have pages; 3 or any other value gives null, leaving the title
            // untouched and no fragment.
            0 -> {
                binding.toolbar.setTitle(R.string.settings_activity_label_general)
                GeneralPreferenceFragment()
            }
            1 -> {
                binding.toolbar.setTitle(R.string.settings_notifications)
                NotificationPreferenceFragment()
            }
            2 -> {
                binding.toolbar.setTitle(R.string.settings_activity_label_timetable_calendar)
                TimetablePreferenceFragment()
            }
            4 -> {
                binding.toolbar.setTitle(R.string.billing_perk_cloud_sync_title)
                CloudSyncPreferenceFragment()
            }
            else -> null
        }

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // With null content the container stays empty. The transaction runs on every onCreate, so
        // after recreate the restored fragment is replaced by a new one.
        if (content != null) this.supportFragmentManager.beginTransaction()
            .replace(R.id.container, content)
            .commit()

        binding.root.setBackgroundColor(backgroundColor)

        initLiveData()
        applyNavigationBarStyle(true, backgroundColor)

        // Keep the toolbar below the status bar
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            (binding.toolbar.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = top
            // The insets are passed on unchanged after setting the toolbar's top margin.
            insets
        }
    }

    /** The notification setup wizard; the page is built again afterwards, to show what the wizard stored. */
    private val notificationSetup = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { recreate() }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The notification settings page starts the notification setup wizard.
        if (intent.getIntExtra("Type", 0) == 1) menu.add(R.string.label_configure).setOnMenuItemClickListener {
            // Launched through the registered launcher, so its return, whatever the result code,
            // rebuilds the page.
            notificationSetup.launch(Intent(this, NotificationSetupActivity::class.java))
            // Returning true marks the click as handled.
            true
        }.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow closes the activity.
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    companion object
}
