package extensions

import android.net.Uri
import android.view.View

/** The view's bottom padding, the others kept. */
var View.bottomPadding: Int
    get() = paddingBottom
    set(value) = setPadding(paddingLeft, paddingTop, paddingRight, value)

/** The address as a Uri; null for a null or blank text. */
fun String?.parse(): Uri? = if (isNullOrBlank()) null else Uri.parse(this)
