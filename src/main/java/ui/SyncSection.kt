/*
 * Draws three grouped cards from the fragment's view models and repositories: an account row that
 * opens account settings, a switch that passes its new value to setSyncEnabled, and an upload row
 * that starts runSyncMigration. Sign-in, the sync setting and the user are collected from flows.
 * The premium answer comes from a suspending query that reruns whenever signedIn changes. The
 * switch and upload row work only while both are true.
 */
package ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.settings.CloudSyncPreferenceFragment
import com.google.android.material.elevation.SurfaceColors
import theme.primaryTextColor
import theme.secondaryTextColor
import ui.card.CardPosition
import ui.card.cardBackground
import zalbevik.android.gradehelper.R

/**
 * Cloud sync settings: the account row, the sync switch and the upload of the local planners.
 * Cloud sync is a premium perk: the switch and the upload work only with an active entitlement.
 */
@Composable
fun SyncSection(fragment: CloudSyncPreferenceFragment, modifier: Modifier = Modifier) {
    val signedIn by fragment.syncViewModel.signedIn.collectAsState()
    val enabled by fragment.syncViewModel.syncEnabled.collectAsState()
    // Starts false and is kept across recompositions by remember, so the controls show as
    // unavailable until the query returns.
    val premium = remember { mutableStateOf(false) }
    // Keyed on signedIn, so a change of sign-in cancels any running query and starts a new one.
    LaunchedEffect(signedIn) { premium.value = fragment.syncStatusViewModel.queryCustomerInfo() }
    // Both must hold: signed in without premium, or premium while signed out, leaves the switch
    // and upload disabled.
    val available = signedIn && premium.value
    // Resolved from the Android context's theme, not from MaterialTheme.
    val color = SurfaceColors.SURFACE_3.getColor(LocalContext.current)

    Column(modifier) {
        Column(Modifier.fillMaxWidth().cardBackground(CardPosition.First, color)
            .clickable { fragment.openAccountSettings() }.padding(16.dp)) {
            Text(stringResource(R.string.settings_activity_label_accounts), style = MaterialTheme.typography.bodyLarge, color = primaryTextColor())
            // A null user shows the sign-in prompt in place of an email.
            Text(fragment.authRepo.user.collectAsState().value?.email ?: stringResource(R.string.preference_cloud_sync_sign_in),
                style = MaterialTheme.typography.bodyMedium, color = secondaryTextColor())
        }
        // The 2dp gaps separate the First, Middle and Last shapes of the one group.
        Spacer(Modifier.height(2.dp))
        Row(Modifier.fillMaxWidth().cardBackground(CardPosition.Middle, color).padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(stringResource(R.string.billing_perk_cloud_sync_title), Modifier.weight(1f).align(Alignment.CenterVertically),
                style = MaterialTheme.typography.bodyLarge, color = primaryTextColor())
            // checked also needs available, so a stored enabled setting shows as off while sync
            // can't run. The shown state changes only when syncEnabled emits, not on the tap
            // itself.
            Switch(checked = enabled && available, enabled = available, onCheckedChange = { fragment.setSyncEnabled(it) })
        }
        Spacer(Modifier.height(2.dp))
        // The secondary text colour shows the disabled state, and clickable(enabled = available)
        // enforces it.
        Text(stringResource(R.string.preference_cloud_sync_upload), style = MaterialTheme.typography.bodyLarge,
            color = if (available) primaryTextColor() else secondaryTextColor(),
            modifier = Modifier.fillMaxWidth().cardBackground(CardPosition.Last, color)
                .clickable(enabled = available) { fragment.runSyncMigration() }.padding(16.dp))
    }
}
