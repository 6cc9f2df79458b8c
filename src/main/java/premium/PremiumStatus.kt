package premium

import android.content.Context
import zalbevik.android.gradehelper.utilities.MyApplication

/**
 * Whether the user has Plus, as the billing repository last heard from the purchases service
 * (whose stand-in answers unpaid), so the Plus promotions show until Plus is active.
 */
object PremiumStatus {

    fun isPremium(context: Context): Boolean =
        (context.applicationContext as MyApplication).attachmentRepository.purchaseStatus.value
}
