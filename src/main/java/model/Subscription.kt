package model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A subscription and its state as cached in the subscriptions table; times are epoch millis.
 */
@Entity(tableName = "subscriptions")
data class Subscription(
    @PrimaryKey val primaryKey: Int,
    val subscriptionStatusJson: String?,
    val isAlreadyOwned: Boolean,
    val isLocalPurchase: Boolean,
    val product: String?,
    val purchaseToken: String?,
    val isEntitlementActive: Boolean,
    val willRenew: Boolean,
    val activeUntilMillis: Long,
    val isGracePeriod: Boolean,
    val isAccountHold: Boolean,
    val isPaused: Boolean,
    val isAcknowledged: Boolean,
    val autoResumeTimeMillis: Long
)
