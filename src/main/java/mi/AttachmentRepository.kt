package mi

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getCustomerInfoWith
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import purchases.Product
import purchases.Subscription

/**
 * The billing repository: the user's purchases and whether Plus is active, as the purchases
 * service reports them (its stand-in answers unpaid).
 */
class AttachmentRepository {

    val purchaseHistory = MutableStateFlow<List<Product>>(emptyList())
    val inAppProducts: StateFlow<List<Product>> = MutableStateFlow(emptyList())
    val subscriptions: StateFlow<List<Subscription>> = MutableStateFlow(emptyList())
    val restoredPurchases: StateFlow<List<Product>> = MutableStateFlow(emptyList())
    /** True while a purchase of the user waits for its payment. */
    val pendingPurchases: StateFlow<Boolean> = MutableStateFlow(false)

    /** The last customer info the service sent. */
    val statusFlow = MutableStateFlow<CustomerInfo?>(null)

    /** True while the user has an active entitlement. */
    val purchaseStatus = MutableStateFlow(false)

    fun cacheCustomerInfo(customerInfo: CustomerInfo) {
        statusFlow.value = customerInfo
        purchaseStatus.value = customerInfo.entitlements.active.isNotEmpty()
    }

    suspend fun fetchCustomerInfo(): CustomerInfo = suspendCancellableCoroutine { continuation ->
        Purchases.sharedInstance.getCustomerInfoWith(
            onError = { continuation.resumeWithException(IllegalStateException(it.message)) },
            onSuccess = { continuation.resume(it) }
        )
    }

    /** Whether the last fetch of the status succeeded, i.e. the purchases are synced with the service. */
    val purchasesSynced = MutableStateFlow(false)

    suspend fun fetchStatus(): Result<CustomerInfo> =
        runCatching { fetchCustomerInfo().also(::cacheCustomerInfo) }.also { purchasesSynced.value = it.isSuccess }

    /** Fetches the status unless the service has sent one already. */
    suspend fun awaitStatus() {
        if (statusFlow.value == null) fetchStatus()
    }

    /** The store here holds no purchases of the user, so there is nothing to acknowledge, consume or move. */
    suspend fun acknowledgePurchase(product: String, purchaseToken: String): Result<Unit> =
        Result.failure(IllegalStateException("No purchase $product"))

    suspend fun consumePurchase(product: String, purchaseToken: String): Result<Unit> =
        Result.failure(IllegalStateException("No purchase $product"))

    suspend fun transferInAppProduct(productId: String, purchaseToken: String): Result<Unit> =
        Result.failure(IllegalStateException("No purchase $productId"))

    suspend fun transferSubscription(productId: String, purchaseToken: String): Result<Unit> =
        Result.failure(IllegalStateException("No subscription $productId"))
}
