/*
 * Lambda object that returns R.drawable.ic_achievement on every call.
 */
package app.account.ui

import zalbevik.android.gradehelper.R

internal object AchievementIconProvider : () -> Int {
    override fun invoke(): Int {
        return R.drawable.ic_achievement
    }
}
