/*
 * Holds the content lambda for an AnimatedVisibility block: a 24 dp filled check-circle icon
 * tinted with the theme's primary color. It has a null content description, so accessibility
 * services skip it. Because it is typed as an AnimatedVisibilityScope extension, it can be passed
 * directly as that block's content.
 */
package app.commit.dialogs

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import zalbevik.android.gradehelper.R

internal val CheckIconContent: @Composable AnimatedVisibilityScope.() -> Unit = {
    Image(
        imageVector = ImageVector.vectorResource(R.drawable.ic_circle_check_fill),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary)
    )
}
