package purchases

/** A one-time purchase of the user, as the billing repository lists it. */
data class Product(
    val productId: String?,
    val purchaseToken: String?,
    val purchaseTime: Long = 0L,
    val isAcknowledged: Boolean = false,
    val isRestored: Boolean = false
)

/** A subscription of the user, as the billing repository lists it. */
data class Subscription(
    val productId: String?,
    val purchaseToken: String?,
    val purchaseTime: Long = 0L,
    val isEntitlementActive: Boolean = false,
    val isAcknowledged: Boolean = false,
    val isRestored: Boolean = false
)
