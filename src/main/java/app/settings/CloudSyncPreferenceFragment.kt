/*
 * Shows the cloud sync settings screen as Compose content inside a preference fragment. In
 * onCreate the fragment reads the auth repository from the application, and onCreateView then
 * renders MainView inside AppTheme. MainView passes the fragment itself to SyncSection, and the
 * public methods here start a data migration, store the sync flag or open the account screen. Both
 * view models are scoped to the host activity, so other fragments of that activity share them.
 */
package app.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.worker.RealmSyncMigrationWorker
import zalbevik.android.gradehelper.utilities.MyApplication

import kotlinx.coroutines.launch
import migration.presentation.RealmToFirebaseMigrationBottomSheetFragment

import app.repository.AuthRepository
import theme.AppTheme
import ui.SyncSection
import settings.AppSettings as AppPreferences
import app.viewmodel.ProductStatusViewModel as SyncStatusViewModel
import app.viewmodel.BillingViewModelFactory as SyncStatusViewModelFactory
import viewmodel.SyncViewModel
import viewmodel.SyncViewModelFactory

class CloudSyncPreferenceFragment : BasePreferenceFragment() {
    /**
     * Set in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var authRepo: AuthRepository

    /**
     * The factory runs only when the activity has no instance yet. The application must be
     * MyApplication, or the cast throws ClassCastException.
     */
    val syncViewModel: SyncViewModel by activityViewModels {
        SyncViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).dataRepository,
            (activity?.application as MyApplication).stateRepository
        )
    }

    /**
     * Built from the application's attachment repository and shared through the activity like
     * syncViewModel.
     */
    val syncStatusViewModel: SyncStatusViewModel by activityViewModels {
        SyncStatusViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).attachmentRepository
        )
    }

    @Composable
    fun MainView(modifier: Modifier = Modifier) {
        // Used as a trailing spacer rather than as column padding, so the last item can scroll
        // clear of the navigation bar.
        val bottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        val scrollState = rememberScrollState()
        // The top area takes a different color once the content has been scrolled
        val backgroundColor by animateColorAsState(
            targetValue = if (scrollState.value > 0) scrolledContainerColor() else containerColor(),
            label = ""
        )
        // The column starts below the area sized by topInset() and topBarHeight(), plus 8dp.
        val topPadding = topInset() + topBarHeight()
        // Modifier order matters here. The first background fills the padded top strip with the
        // animated color, and the second paints only the content area. Scrolling comes after the
        // top padding, so that padding stays fixed while the content scrolls.
        Column(
            modifier = modifier
                .background(backgroundColor)
                .padding(top = topPadding + 8.dp)
                .background(containerColor())
                .verticalScroll(scrollState)
                .windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal))
                .padding(vertical = 8.dp)
        ) {
            SyncSection(this@CloudSyncPreferenceFragment, Modifier.padding(horizontal = 16.dp))
            Spacer(Modifier.height(bottomPadding))
        }
    }

    fun runSyncMigration() {
        // The context is null once the fragment is detached, and then no toast is shown. A
        // duration of 1 is Toast.LENGTH_LONG.
        val context2 = context
        if (context2 != null) {
            val string = getString(R.string.preference_cloud_sync_upload_toast_message)
            Toast.makeText(context2, string, 1).show()
        }
        // The coroutine is cancelled when the fragment is destroyed. It may run later, so the
        // context is checked again before the worker starts.
        lifecycleScope.launch {
            val migrationContext = context
            if (migrationContext != null) {
                RealmSyncMigrationWorker.start(migrationContext)
                // The tag "migration" identifies the sheet in the child fragment manager.
                RealmToFirebaseMigrationBottomSheetFragment().show(childFragmentManager, "migration")
            }
        }
    }

    fun setSyncEnabled(isEnabled: Boolean) {
        // apply() writes the preference to disk asynchronously, while the in-memory value updates
        // at once.
        AppPreferences.getPreferences(requireContext()).edit()
            .putBoolean("pref_sync_enabled", isEnabled).apply()
    }

    fun openAccountSettings() {
        val context = this.context
        if (context != null) {
            // The activity is named by a string, so a wrong name fails only at runtime, when
            // startActivity is called.
            startActivity(Intent().setClassName(context, "zalbevik.android.gradehelper.settings.AccountActivity"))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return ComposeView(requireContext()).apply {
            setContent {
                AppTheme {
                    MainView()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context must be MyApplication for this cast to succeed.
        authRepo = (requireContext().applicationContext as MyApplication).authRepository
    }
}
