/*
 * A single text chip that switches between onPrimaryContainer on primaryContainer when selected
 * and onSurface on the caller's colour when not. Its state is kept by the caller through selected
 * and onClick.
 */
package components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A chip choosing where the listed items come from; the selected one takes the primary container colour. */
@Composable
fun SourceChip(text: String, color: Color, onClick: () -> Unit, selected: Boolean) {
    val shape = RoundedCornerShape(8.dp)
    // Clipping before the background and clickable keeps both the fill and the ripple inside the
    // rounded corners.
    Text(
        text = text,
        color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
        modifier = Modifier
            .clip(shape)
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else color, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}
