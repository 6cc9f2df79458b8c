package premium

import android.content.Context

/**
 * Whether the user has Plus. Purchases go through the billing service, which answers unpaid here
 * (its stand-in holds no purchases), so the user counts as unpaid and the Plus promotions show.
 */
object PremiumStatus {

    fun isPremium(context: Context): Boolean = false
}
