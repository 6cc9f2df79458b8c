package listitems

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** The shapes of the rows of a rounded group: large corners at the group's ends, small between. */
object ListItemShape {
    val top: Shape = RoundedCornerShape(16.dp, 16.dp, 4.dp, 4.dp)
    val middle: Shape = RoundedCornerShape(4.dp)
    val bottom: Shape = RoundedCornerShape(4.dp, 4.dp, 16.dp, 16.dp)
    val single: Shape = RoundedCornerShape(16.dp)
}

/** A row's background in its place in the group; touches are clipped to it as well. */
fun Modifier.listItemBackground(shape: Shape, color: Color): Modifier = clip(shape).background(color, shape)
