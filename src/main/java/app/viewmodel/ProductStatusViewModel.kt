/*
 * Wraps an attachment repository's billing calls and re-exposes its flows, so the UI observes
 * state without touching the repository directly. Actions run as coroutines in viewModelScope, and
 * the refresh, acknowledge and consume calls push failure messages into a private error flow.
 * Shared preferences store the time and user uid of the last successful status fetch.
 * checkUserChanged reads them to skip server queries for the same user within ten minutes.
 */
package app.viewmodel

import android.app.Application
import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.revenuecat.purchases.CustomerInfo
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import mi.AttachmentRepository
import settings.AppSettings

class ProductStatusViewModel(
    application: Application,
    private val repository: AttachmentRepository
) : AndroidViewModel(application) {

    private val prefs = AppSettings.getPreferences(application)

    private val purchaseHistory = repository.purchaseHistory
    val inAppProducts = repository.inAppProducts
    val subscriptions = repository.subscriptions
    val restoredPurchases = repository.restoredPurchases
    val pendingPurchases = repository.pendingPurchases
    val statusFlow = repository.statusFlow
    val purchaseStatus = repository.purchaseStatus
    /** Whether a purchase is completed, i.e. the user has Plus. */
    val hasPurchases = repository.purchaseStatus

    val purchasesSync = repository.purchasesSynced

    /**
     * Holds the latest failure message, starting at null. As a StateFlow it drops an emission
     * equal to the current value, so the same message twice in a row notifies collectors once.
     */
    private val errorFlow = MutableStateFlow<String?>(null)

    companion object {
        // Ten minutes, that is 600,000 ms.
        private val STATUS_INTERVAL = TimeUnit.MINUTES.toMillis(10)
    }

    /**
     * The timestamp and uid are written only on success, so a failed fetch leaves the old values
     * and the next checkUserChanged call queries again.
     */
    private suspend fun syncStatus(uid: String?) {
        val result = repository.fetchStatus()
        if (result.isSuccess) {
            prefs.edit {
                putLong("billing_last_status_update", System.currentTimeMillis())
                putString("billing_current_user_uid", uid)
            }
        }
    }

    fun updateCustomerInfo(customerInfo: CustomerInfo) {
        repository.cacheCustomerInfo(customerInfo)
    }

    // Queries the server only when the user changed or the stored status is stale.
    fun checkUserChanged(uid: String?) {
        viewModelScope.launch {
            // Without a uid the fetch always runs, with no throttling by time.
            if (uid == null) {
                syncStatus(null)
                return@launch
            }

            if (prefs.getString("billing_current_user_uid", null) != uid) {
                Log.i("ProductStatusViewModel", "userChanged: QUERIED SERVER - user uid has changed")
                syncStatus(uid)
                return@launch
            }

            val now = System.currentTimeMillis()
            // If nothing is stored, now minus Long.MIN_VALUE wraps to a negative number whose
            // absolute value is far above the interval, so a first run always queries.
            val lastStatusTime = prefs.getLong("billing_last_status_update", Long.MIN_VALUE)

            // A stored time in the future, for example after the device clock moved back, cannot
            // be compared meaningfully, so a fetch is forced.
            if (lastStatusTime > now) {
                Log.i("ProductStatusViewModel", "userChanged: QUERIED SERVER - last status update time is invalid")
                syncStatus(uid)
                return@launch
            }

            // Example: a fetch five minutes ago gives 300,000 ms, which is not above 600,000, so
            // no query is made.
            if (abs(now - lastStatusTime) > STATUS_INTERVAL) {
                Log.i("ProductStatusViewModel", "userChanged: QUERIED SERVER - interval has passed")
                syncStatus(uid)
            } else {
                Log.i("ProductStatusViewModel", "userChanged: DID NOT QUERY SERVER")
            }
        }
    }

    /** Whether the user has an active entitlement, as the service answers now. */
    suspend fun queryCustomerInfo(): Boolean {
        // Returns true when at least one entitlement is currently active.
        return repository.fetchCustomerInfo().entitlements.active.isNotEmpty()
    }

    fun refreshStatus() {
        viewModelScope.launch {
            // Unlike syncStatus, this does not update the stored timestamp or uid.
            val result = repository.fetchStatus()
            if (result.isFailure) {
                errorFlow.emit(result.exceptionOrNull()?.localizedMessage)
            }
        }
    }

    fun acknowledgePurchase(product: String, purchaseToken: String) {
        viewModelScope.launch {
            val result = repository.acknowledgePurchase(product, purchaseToken)
            if (result.isFailure) {
                errorFlow.emit(result.exceptionOrNull()?.localizedMessage)
            }
        }
    }

    fun consumePurchase(product: String, purchaseToken: String) {
        viewModelScope.launch {
            val result = repository.consumePurchase(product, purchaseToken)
            if (result.isFailure) {
                errorFlow.emit(result.exceptionOrNull()?.localizedMessage)
            }
        }
    }

    fun transferProducts() {
        Log.d("ProductStatusViewModel", "transferProducts")

        viewModelScope.launch {
            // Reads the current value of each flow once at launch. Items without a product id or
            // purchase token are skipped, and transfers run one after another in list order.
            for (product in inAppProducts.value) {
                val productId = product.productId ?: continue
                val purchaseToken = product.purchaseToken ?: continue
                repository.transferInAppProduct(productId, purchaseToken)
            }

            for (subscription in subscriptions.value) {
                val productId = subscription.productId ?: continue
                val purchaseToken = subscription.purchaseToken ?: continue
                repository.transferSubscription(productId, purchaseToken)
            }
        }
    }
}
