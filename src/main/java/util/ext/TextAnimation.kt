package util.ext

import android.widget.TextView

/** Fades the text out, swaps in [text] and fades it back in. */
fun TextView.animateText(text: String) {
    animate().cancel()
    animate().alpha(0f).setDuration(100).withEndAction {
        this.text = text
        animate().alpha(1f).setDuration(100).start()
    }.start()
}
