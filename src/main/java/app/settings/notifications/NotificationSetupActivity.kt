package app.settings.notifications

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import zalbevik.android.gradehelper.R

/**
 * The notification setup wizard: welcome, permissions, notification settings, then done. Each
 * step's "next" result on this activity's fragment manager moves on; the last one closes it.
 */
class NotificationSetupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.container })
        if (savedInstanceState == null) show(WelcomeFragment())

        val manager = supportFragmentManager
        manager.setFragmentResultListener("welcome_next_key", this) { _, _ -> show(PermissionsFragment()) }
        manager.setFragmentResultListener("permissions_next_key", this) { _, _ -> show(NotificationSettingsFragment()) }
        manager.setFragmentResultListener("notifications_next_key", this) { _, _ -> show(CompleteFragment()) }
        manager.setFragmentResultListener("complete_next_key", this) { _, _ -> finish() }
    }

    private fun show(step: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.container, step).commit()
    }
}
