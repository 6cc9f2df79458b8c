package shape

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** The app's shapes. */
object AppShape {
    /** The shape of buttons and single cards. */
    fun standard(): Shape = RoundedCornerShape(12.dp)
}

/** A background of [color] in [shape], which also clips what is drawn over it. */
fun Modifier.shapedBackground(shape: Shape, color: Color): Modifier = clip(shape).background(color, shape)
