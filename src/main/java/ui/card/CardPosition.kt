package ui.card

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Where a row stands in a group of cards: the outer corners of a group are round, the inner ones almost square. */
enum class CardPosition {
    Single, First, Middle, Last;

    val shape: RoundedCornerShape
        get() = when (this) {
            Single -> RoundedCornerShape(16.dp)
            First -> RoundedCornerShape(16.dp, 16.dp, 4.dp, 4.dp)
            Middle -> RoundedCornerShape(4.dp)
            Last -> RoundedCornerShape(4.dp, 4.dp, 16.dp, 16.dp)
        }

    companion object {
        /** The position of row [index] in a group of [count]. */
        fun of(index: Int, count: Int): CardPosition = when {
            count == 1 -> Single
            index == 0 -> First
            index == count - 1 -> Last
            else -> Middle
        }
    }
}

/** The row's background in its group's shape. */
fun Modifier.cardBackground(position: CardPosition, color: Color): Modifier =
    clip(position.shape).background(color, position.shape)

fun Modifier.cardBackground(position: CardPosition, color: Int): Modifier = cardBackground(position, Color(color))
