/*
 * Holds the check-mark content drawn beside the selected category row. It is a 24dp icon tinted
 * with the theme's primary color, with no content description. Because it lives in an object, the
 * same lambda instance reaches AnimatedVisibility on every call.
 */
package app.marks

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

/**
 * Internal, so only code in this module can use it.
 */
internal object CategorySelectionComposables {
    // Check mark shown on the selected category
    val cachedLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
        Image(
            imageVector = ImageVector.vectorResource(id = R.drawable.ic_circle_check_fill),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary),
        )
    }
}
