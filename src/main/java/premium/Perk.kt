/*
 * Each Plus feature pairs an icon, a title and a description resource. PerkFragment stores a perk
 * by its ordinal and looks it up in entries, so the declaration order is part of that stored form.
 */
package premium

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import zalbevik.android.gradehelper.R

/** A feature that Plus unlocks, as the paywall's pager shows it. */
enum class Perk(@DrawableRes val iconRes: Int, @StringRes val titleRes: Int, @StringRes val descriptionRes: Int) {
    CLOUD_SYNC(R.drawable.ic_reload, R.string.billing_perk_cloud_sync_title, R.string.billing_perk_cloud_sync_description),
    SHARED_TIMETABLES(R.drawable.ic_timetable, R.string.billing_perk_shared_timetables_title, R.string.billing_perk_shared_timetables_description),
    REMINDERS(R.drawable.ic_bell_outline, R.string.billing_perk_reminders_title, R.string.billing_perk_reminders_description);

    companion object {
        /**
         * Returns entries in declaration order.
         */
        fun all(): List<Perk> = entries
    }
}
