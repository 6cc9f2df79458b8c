package app.livedata

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes

object ThemeAttributes {
    /**
     * The true flag follows references; an unresolved attribute leaves data at 0.
     */
    @JvmStatic
    fun resolveAttributeData(
        context: Context,
        @AttrRes attrRes: Int,
    ): Int =
        TypedValue()
            .apply { context.theme.resolveAttribute(attrRes, this, true) }
            .data
}
