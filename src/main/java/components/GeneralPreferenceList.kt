/*
 * Renders three tappable rows that together form one card: first, middle and last card positions
 * with 2dp gaps, all on the SURFACE_3 colour. Each row only calls back into the fragment, which
 * opens the dialog or the chooser. Only the start-screen row has a summary, collected from the
 * fragment's defaultTabState flow, so it follows changes to the setting.
 */
package components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.navigation.AppCategory
import app.settings.GeneralPreferenceFragment
import com.google.android.material.elevation.SurfaceColors
import theme.primaryTextColor
import theme.secondaryTextColor
import ui.card.CardPosition
import ui.card.cardBackground
import zalbevik.android.gradehelper.R

/** The general settings: the start screen (default tab), the planner's terms and the grading system. */
@Composable
fun GeneralPreferenceList(fragment: GeneralPreferenceFragment, modifier: Modifier = Modifier) {
    val defaultTab by fragment.defaultTabState.collectAsState()
    val color = SurfaceColors.SURFACE_3.getColor(LocalContext.current)
    Column(modifier) {
        PreferenceRow(
            stringResource(R.string.settings_default_tab),
            stringResource(if (defaultTab == AppCategory.NONE) AppCategory.HOME.labelRes else defaultTab.labelRes),
            Modifier.cardBackground(CardPosition.First, color)
        ) { fragment.showDefaultTabDialog() }
        Spacer(Modifier.height(2.dp))
        PreferenceRow(stringResource(R.string.settings_terms), null, Modifier.cardBackground(CardPosition.Middle, color)) {
            fragment.showTermsDialog()
        }
        Spacer(Modifier.height(2.dp))
        PreferenceRow(stringResource(R.string.settings_grading_system), null, Modifier.cardBackground(CardPosition.Last, color)) {
            fragment.openGradingSystemChooser()
        }
    }
}

/**
 * When summary is null the second line is left out and the row is shorter.
 */
@Composable
private fun PreferenceRow(title: String, summary: String?, modifier: Modifier, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row responds to a tap.
    Column(modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp)) {
        Text(title, style = MaterialTheme.typography.bodyLarge, color = primaryTextColor())
        if (summary != null) Text(summary, style = MaterialTheme.typography.bodyMedium, color = secondaryTextColor())
    }
}
