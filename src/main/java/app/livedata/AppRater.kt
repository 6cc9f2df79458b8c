/*
 * Counts app launches and records the first-launch time in a private preferences file, then shows
 * a rating dialog once both the launch and day thresholds are met. maybePromptRating is meant to
 * run on each launch: it stages the counter and date writes on one editor, hands that same editor
 * to the dialog, and then applies it. The negative and positive buttons set the don't-show flag
 * and commit it. From then on, maybePromptRating returns early and stops counting. The neutral
 * button only closes the dialog, so it reappears on the next launch.
 */
package app.livedata

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.afollestad.materialdialogs.MaterialDialog
import zalbevik.android.gradehelper.R

object AppRater {

    private const val APP_RATER_PREFS_FILE_NAME = "apprater"
    private const val PREF_SLOT_DONTSHOWAGAIN = "dontshowagain"
    private const val PREF_SLOT_COUNT = "launch_count"
    private const val PREF_SLOT_DATE = "date_firstlaunch"
    private const val MIN_LAUNCHES = 5L
    private const val MIN_DAYS = 3

    fun maybePromptRating(context: Context) {
        val prefs = context.getSharedPreferences(APP_RATER_PREFS_FILE_NAME, Context.MODE_PRIVATE)
        val dontShowAgain = prefs.getBoolean(PREF_SLOT_DONTSHOWAGAIN, false)

        if (dontShowAgain) return

        val editor = prefs.edit()

        // Increment launch counter
        val launchCount = prefs.getLong(PREF_SLOT_COUNT, 0) + 1
        editor.putLong(PREF_SLOT_COUNT, launchCount)

        // Get date of first launch
        var dateFirstLaunch: Long = prefs.getLong(PREF_SLOT_DATE, 0)
        // A stored 0 means no first launch was recorded yet, so the first call stamps the current
        // time.
        if (dateFirstLaunch == 0L) {
            dateFirstLaunch = System.currentTimeMillis()
            editor.putLong(PREF_SLOT_DATE, dateFirstLaunch)
        }

        // Wait at least MIN_DAYS days and MIN_LAUNCHES launches before prompting
        if (launchCount >= MIN_LAUNCHES) {
            // The threshold is 3*24*60*60*1000 = 259,200,000 ms, computed in Int arithmetic, which
            // fits. Once both conditions hold, the dialog shows on every later launch until a
            // button disables it.
            if (System.currentTimeMillis() >= dateFirstLaunch +
                (MIN_DAYS * 24 * 60 * 60 * 1000)
            ) {
                showRateDialog(context, editor)
            }
        }

        editor.apply()
    }

    private fun showRateDialog(context: Context, editor: SharedPreferences.Editor) {
        MaterialDialog(context).apply {
            cornerRadius(null, R.dimen.bottom_sheet_corner_radius)
            title(R.string.app_rater_title)
            message(R.string.app_rater_content)
            // Because auto-dismiss is off and cancelling is disabled, every button handler has to
            // call dismiss itself, and only the buttons can close the dialog.
            noAutoDismiss()
            cancelable(false)
            cancelOnTouchOutside(false)
            negativeButton(R.string.app_rater_negative) { disableAndDismiss(editor, it) }
            neutralButton(R.string.app_rater_neutral) { dismissDialog(it) }
            positiveButton(R.string.app_rater_positive) { disableAndOpenStore(editor, context, it) }
            show()
        }
    }

    private fun disableAndDismiss(
        editor: SharedPreferences.Editor,
        sheet: MaterialDialog,
    ) {
        editor.putBoolean(PREF_SLOT_DONTSHOWAGAIN, true)
        editor.commit()
        sheet.dismiss()
    }

    private fun dismissDialog(sheet: MaterialDialog) {
        sheet.dismiss()
    }

    private fun disableAndOpenStore(
        editor: SharedPreferences.Editor,
        context: Context,
        sheet: MaterialDialog,
    ) {
        editor.putBoolean(PREF_SLOT_DONTSHOWAGAIN, true)
        // The flag is committed before the store is opened, so leaving the app does not lose it.
        editor.commit()

        val url = "market://details?id=zalbevik.android.gradehelper"
        try {
            // If no installed app handles the market URI, the exception is swallowed and the
            // dialog is still dismissed below.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // No app can open the store link; just close the dialog.
        }
        sheet.dismiss()
    }
}
