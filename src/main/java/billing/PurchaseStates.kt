package billing

import purchases.Product
import purchases.Subscription

/** The states of the user's purchases that the account screen tells about. */
fun Subscription.isActive(): Boolean = isEntitlementActive

fun Subscription.isAcknowledged(): Boolean = isAcknowledged

fun Subscription.isRestored(): Boolean = isRestored

/** Bought on this device but owned by another account, so it can be moved to this one. */
fun Product.isTransferable(): Boolean = isLocalPurchase && isAlreadyOwned

fun Subscription.isSubscriptionTransferable(): Boolean = isLocalPurchase && isAlreadyOwned
