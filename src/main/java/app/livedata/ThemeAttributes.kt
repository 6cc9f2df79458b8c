/*
 * Resolves a theme attribute, following references, and returns the TypedValue's raw data. This is
 * a colour int only if the attribute resolves to a colour, and it stays 0 if the attribute is
 * missing.
 */
package app.livedata

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes

object ThemeAttributes {
    @JvmStatic
    fun resolveAttributeData(
        context: Context,
        @AttrRes attrRes: Int,
    ): Int =
        TypedValue()
            .apply { context.theme.resolveAttribute(attrRes, this, true) }
            .data

    @JvmStatic
    fun resolveColor(context: Context, @AttrRes attrRes: Int): Int = resolveAttributeData(context, attrRes)
}

fun Context.resolveAttributeData(@AttrRes attrRes: Int): Int = ThemeAttributes.resolveAttributeData(this, attrRes)
