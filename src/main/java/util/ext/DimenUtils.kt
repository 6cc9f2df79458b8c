/*
 * Converts dp to pixels with the system display density, rounded to the nearest pixel; every other
 * form here calls dpToPx.
 */
package util.ext

import android.content.res.Resources
import kotlin.math.roundToInt

/** dp to pixels with the system display density. */
object DimenUtils {
    /**
     * Needs no context. For example, 10dp at density 2.625 is 26.25, which rounds to 26 px.
     */
    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()

    @JvmStatic
    fun dp(dp: Int): Int = dpToPx(dp)
}

fun Int.dpToPx(): Int = DimenUtils.dpToPx(this)

val Int.dpToPx: Int get() = DimenUtils.dpToPx(this)

val Int.dp: Int get() = DimenUtils.dpToPx(this)
