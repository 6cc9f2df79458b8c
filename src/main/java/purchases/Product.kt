package purchases

/**
 * A one-time purchase of the user, as the billing repository lists it. A local purchase is one made
 * on this device; an already owned one belongs to another account.
 */
data class Product(
    val productId: String?,
    val purchaseToken: String?,
    val purchaseTime: Long = 0L,
    val isAcknowledged: Boolean = false,
    val isRestored: Boolean = false,
    val isLocalPurchase: Boolean = false,
    val isAlreadyOwned: Boolean = false
)

/** A subscription of the user and its state, as the billing repository lists it; times are epoch millis. */
data class Subscription(
    val productId: String?,
    val purchaseToken: String?,
    val purchaseTime: Long = 0L,
    val isEntitlementActive: Boolean = false,
    val isAcknowledged: Boolean = false,
    val isRestored: Boolean = false,
    val isLocalPurchase: Boolean = false,
    val isAlreadyOwned: Boolean = false,
    val isInGracePeriod: Boolean = false,
    val isOnHold: Boolean = false,
    val isPaused: Boolean = false,
    val autoResumeTime: Long = 0L
)
