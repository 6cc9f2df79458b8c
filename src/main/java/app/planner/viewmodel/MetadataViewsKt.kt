/*
 * Builds a horizontally scrolling row of tonal buttons for the metadata bottom sheet that start a
 * PDF, gallery, camera or link attachment. PDF and link clicks go through runIfSignedIn, which
 * waits on an asynchronous customer check before running the action, while gallery and camera
 * clicks launch at once. IconButton gives every button the same icon-plus-label layout.
 */
package app.planner.viewmodel

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import kotlinx.coroutines.launch

@Composable
fun MetadataBottomSheetDialogFragment.ActionBottomBar() {
    // Horizontal scrolling keeps all four buttons at full width on narrow screens instead of
    // squeezing them.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 8.dp)
            .padding(horizontal = 24.dp)
    ) {
        IconButton(
            iconRes = R.drawable.ic_file_document,
            labelRes = R.string.label_pdf,
            onClick = {
                runIfSignedIn {
                    // The picker opens only after the coroutine's check returns true, so it runs
                    // some time after the click rather than inside it.
                    launchPdfPicker()
                }
            }
        )
        // Gallery and camera have no customer check and launch directly on click.
        IconButton(
            iconRes = R.drawable.ic_image_outline,
            labelRes = R.string.task_attachment_photo,
            onClick = {
                launchGallery()
            }
        )
        IconButton(
            iconRes = R.drawable.ic_camera_outline,
            labelRes = R.string.task_attachment_camera,
            onClick = {
                launchCamera()
            }
        )
        IconButton(
            iconRes = R.drawable.ic_link,
            labelRes = R.string.task_attachment_url,
            onClick = {
                runIfSignedIn {
                    showOptionsDialog()
                }
            }
        )
    }
}

@Composable
fun IconButton(iconRes: Int, labelRes: Int, onClick: () -> Unit) {
    FilledTonalButton(onClick = onClick) {
        // The content description is null because the label text next to the icon already names
        // the action.
        Icon(ImageVector.vectorResource(iconRes), null, Modifier.size(18.dp))
        Text(stringResource(labelRes), Modifier.padding(start = 8.dp))
    }
}

/**
 * Runs [block] when the customer check passes; otherwise asks the hosting [MainActivity] to prompt the user.
 */
fun MetadataBottomSheetDialogFragment.runIfSignedIn(block: () -> Unit) {
    // Running in lifecycleScope cancels the check if the fragment's lifecycle ends first, and then
    // neither the block nor any prompt runs.
    lifecycleScope.launch {
        // The safe casts below show nothing when activity is null or not a MainActivity.
        if (sharedViewModel.queryCustomerInfo()) {
            block()
        } else if (Firebase.auth.currentUser != null) {
            // Signed in without Plus: the paywall, as the other premium gates show it.
            (activity as? MainActivity)?.showBillingDialog()
        } else {
            (activity as? MainActivity)?.showSignInPrompt()
        }
    }
}
