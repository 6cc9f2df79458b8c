/*
 * Builds one plain-text ACTION_SEND from every event's describe text and opens it through the
 * system chooser with no title.
 */
package share

import android.content.Context
import android.content.Intent
import zalbevik.android.gradehelper.realm.Event

/** Shares events as plain text through the system's share sheet. */
object ShareHelper {
    fun share(events: List<Event>, context: Context) {
        // Events are separated by a blank line; an empty list sends empty text.
        val text = events.joinToString("\n\n") { it.describe(context) }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        context.startActivity(Intent.createChooser(send, null))
    }
}
