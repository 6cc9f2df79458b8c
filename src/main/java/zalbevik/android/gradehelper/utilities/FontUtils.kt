package zalbevik.android.gradehelper.utilities

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import zalbevik.android.gradehelper.R

/** The app's typefaces for text that widgets draw themselves: titles and body text. */
object FontUtils {
    fun getTitleTypeface(context: Context): Typeface =
        ResourcesCompat.getFont(context, R.font.product_sans_medium) ?: Typeface.DEFAULT_BOLD

    fun getBodyTypeface(context: Context): Typeface =
        ResourcesCompat.getFont(context, R.font.product_sans_regular) ?: Typeface.DEFAULT
}
