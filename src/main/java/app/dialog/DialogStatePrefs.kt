/*
 * Stores a show/hidden flag per dialog id in the app preferences, using integer codes. Only the id
 * "dialog_grading_systems" is recognised. Other ids read back as null, and writes to them are
 * ignored. A missing key reads as 0, which is SHOW.
 */
package app.dialog

import android.content.Context
import androidx.core.content.edit
import settings.AppSettings

object DialogStatePrefs {

    enum class DialogState(val code: Int) {
        SHOW(0), HIDDEN(1);

        companion object {
            /**
             * Turns a stored int back into a state, so 0 gives SHOW, 1 gives HIDDEN, and any other
             * code such as 2 gives null.
             */
            fun fromCode(code: Int) = when (code) {
                SHOW.code -> SHOW
                HIDDEN.code -> HIDDEN
                else -> null
            }
        }
    }

    fun getState(context: Context, id: String): DialogState? {
        val prefs = AppSettings.getPreferences(context)
        return when (id) {
            "dialog_grading_systems" -> {
                prefs.getInt("dialog_grading_systems", 0).let { DialogState.fromCode(it) }
            }
            else -> null
        }
    }

    fun setState(context: Context, id: String, state: DialogState) {
        val prefs = AppSettings.getPreferences(context)
        when (id) {
            "dialog_grading_systems" -> prefs.edit {
                putInt("dialog_grading_systems", state.code)
            }
        }
    }
}
