/*
 * Builds the app's font family from the bundled regular, medium and bold fonts, which Compose text
 * styles such as the list rows use.
 */
package theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import zalbevik.android.gradehelper.R

object AppFonts {
    /**
     * Gives Java callers a static getter, so they can read the family without going through the
     * object's INSTANCE.
     */
    @JvmStatic
    val productSansFamily: FontFamily = FontFamily(
        Font(R.font.product_sans_regular),
        Font(R.font.product_sans_medium, FontWeight.Medium),
        Font(R.font.product_sans_bold, FontWeight.Bold),
    )
}
