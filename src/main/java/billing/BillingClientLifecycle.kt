/*
 * Wraps one Play Billing client that publishes its connection state as a StateFlow and its product
 * details as two LiveData maps keyed by product id. Calling start() connects;
 * onBillingSetupFinished then queries subscription and one-time product details, and
 * launchBillingFlow reads those maps, so a purchase can only begin once the queries have answered.
 * A successful purchase update asks the application's attachmentRepository to fetch its status on
 * a main-thread scope, and openManagement sends the user to the store's subscription page.
 */
package billing

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import zalbevik.android.gradehelper.utilities.MyApplication

/**
 * The app's connection to Play Billing: it connects once, then loads the details of the Plus
 * products for the paywall and starts their purchase. The entitlement itself comes from the billing
 * repository, which is asked again after a purchase. Without the Play Store the connection fails.
 */
class BillingClientLifecycle(private val application: Application) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * The SupervisorJob keeps one failed status fetch from cancelling the scope, so later purchase
     * updates can still launch theirs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Only the setup and disconnect callbacks below change this value.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.NOT_CONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState

    /** Subscription details by product id. */
    val subscriptions: LiveData<Map<String, ProductDetails>> = MutableLiveData(emptyMap())

    /** One-time product details by product id. */
    val inAppProducts: LiveData<Map<String, ProductDetails>> = MutableLiveData(emptyMap())

    /**
     * Built at construction with this object as the purchase listener. Pending purchases are
     * enabled for one-time products only.
     */
    private val billingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    fun start() {
        // When the client is already ready this does nothing, so repeated calls do not open a
        // second connection.
        if (!billingClient.isReady) billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            _connectionState.value = ConnectionState.CONNECTED
            // The two queries run side by side, and each fills its own map when its answer
            // arrives.
            queryProducts(BillingClient.ProductType.SUBS, BillingProducts.subscriptionIds(), subscriptions)
            queryProducts(BillingClient.ProductType.INAPP, BillingProducts.inAppIds(), inAppProducts)
        } else {
            Log.w("BillingClientLifecycle", "Billing setup failed: ${billingResult.debugMessage}")
            // Nothing retries here; a later start() call makes a new attempt.
            _connectionState.value = ConnectionState.FAILED_TO_CONNECT
        }
    }

    override fun onBillingServiceDisconnected() {
        // The loaded product maps are kept. A later start() reconnects and queries them again.
        _connectionState.value = ConnectionState.NOT_CONNECTED
    }

    /**
     * The target must be one of the MutableLiveData fields above, because the callback casts it.
     * postValue is used because the callback may arrive off the main thread. A non-OK result
     * leaves the map unchanged, which at first means empty. For example, details for
     * premium_monthly_v3 and premium_yearly_v3 become a two-entry map under those ids.
     */
    private fun queryProducts(type: String, ids: List<String>, target: LiveData<Map<String, ProductDetails>>) {
        val params = QueryProductDetailsParams.newBuilder().setProductList(ids.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
        }).build()
        billingClient.queryProductDetailsAsync(params) { result, details ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                (target as MutableLiveData).postValue(details.associateBy { it.productId })
            }
        }
    }

    /** Opens Play's purchase screen for [productId] over [activity]; the base plan for a subscription. */
    fun launchBillingFlow(activity: Activity, productId: String) {
        // Subscriptions are searched before one-time products. An id found in neither, or a call
        // made before the queries have returned, does nothing.
        val details = subscriptions.value?.get(productId) ?: inAppProducts.value?.get(productId) ?: return
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        // A subscription offer with a null offerId is the base plan, and Play needs its offer
        // token for a subscription. One-time products have no subscription offers, so no token is
        // set for them.
        details.subscriptionOfferDetails?.firstOrNull { it.offerId == null }?.let { params.setOfferToken(it.offerToken) }
        billingClient.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build()
        )
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Only an OK result triggers the fetch, and the purchases list itself is not read.
            // Cancellations and errors are ignored.
            scope.launch { (application as MyApplication).attachmentRepository.fetchStatus() }
        }
    }

    /** Opens the store's subscription management page. */
    fun openManagement() {
        val uri = Uri.parse("https://play.google.com/store/account/subscriptions?package=${application.packageName}")
        // NEW_TASK is required because startActivity is called on the Application context rather
        // than on an Activity.
        application.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
