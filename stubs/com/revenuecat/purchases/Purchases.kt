// Stand-in for RevenueCat's com.revenuecat.purchases SDK, a billing service that can't be had here.
// It always answers unpaid: every user starts with no active entitlements and nothing bought, and
// restoring finds no store purchases. Only a test's own call to grantEntitlement() changes that.
// It keeps the RevenueCat identity as the app calls it: an anonymous user until logIn, a user per
// app user id, and logOut refused for an anonymous user. Callbacks arrive on the main thread.
package com.revenuecat.purchases

import android.os.Handler
import android.os.Looper
import java.util.UUID

class Purchases private constructor() {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val entitlementsByUser = HashMap<String, MutableSet<String>>()

    @Volatile
    private var appUserID: String = newAnonymousId()

    private val isAnonymous: Boolean
        get() = appUserID.startsWith(ANONYMOUS_PREFIX)

    /** For tests only: gives the current user an active entitlement, as a purchase would. */
    fun grantEntitlement(identifier: String) {
        synchronized(entitlementsByUser) { entitlementsByUser.getOrPut(appUserID) { HashSet() } += identifier }
    }

    internal fun logIn(newAppUserID: String, onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo, Boolean) -> Unit) {
        val created = synchronized(entitlementsByUser) {
            (newAppUserID !in entitlementsByUser).also { entitlementsByUser.getOrPut(newAppUserID) { HashSet() } }
        }
        appUserID = newAppUserID
        val info = customerInfo()
        mainHandler.post { onSuccess(info, created) }
    }

    internal fun logOut(onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo) -> Unit) {
        if (isAnonymous) {
            val error = PurchasesError(PurchasesErrorCode.LogOutWithAnonymousUserError)
            mainHandler.post { onError(error) }
            return
        }
        appUserID = newAnonymousId()
        val info = customerInfo()
        mainHandler.post { onSuccess(info) }
    }

    /** The store holds no purchases to restore, so the user keeps what they had. */
    internal fun restore(onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo) -> Unit) {
        val info = customerInfo()
        mainHandler.post { onSuccess(info) }
    }

    private fun customerInfo(): CustomerInfo {
        val active = synchronized(entitlementsByUser) { entitlementsByUser[appUserID]?.toSet().orEmpty() }
        return CustomerInfo(appUserID, EntitlementInfos(active.associateWith { EntitlementInfo(it, isActive = true) }))
    }

    companion object {
        private const val ANONYMOUS_PREFIX = "\$RCAnonymousID:"

        private fun newAnonymousId() = ANONYMOUS_PREFIX + UUID.randomUUID().toString().replace("-", "")

        @JvmStatic
        val sharedInstance: Purchases by lazy { Purchases() }
    }
}

fun Purchases.logInWith(
    appUserID: String,
    onError: (error: PurchasesError) -> Unit,
    onSuccess: (customerInfo: CustomerInfo, created: Boolean) -> Unit
) = logIn(appUserID, onError, onSuccess)

fun Purchases.logOutWith(
    onError: (error: PurchasesError) -> Unit,
    onSuccess: (customerInfo: CustomerInfo) -> Unit
) = logOut(onError, onSuccess)

fun Purchases.restorePurchasesWith(
    onError: (error: PurchasesError) -> Unit,
    onSuccess: (customerInfo: CustomerInfo) -> Unit
) = restore(onError, onSuccess)

/** What RevenueCat knows of a user: here only who it is and which entitlements are active. */
class CustomerInfo internal constructor(val originalAppUserId: String, val entitlements: EntitlementInfos)

class EntitlementInfos internal constructor(val active: Map<String, EntitlementInfo>)

class EntitlementInfo internal constructor(val identifier: String, val isActive: Boolean)

class PurchasesError internal constructor(val code: PurchasesErrorCode) {
    val message: String
        get() = code.description
}

enum class PurchasesErrorCode(val description: String) {
    LogOutWithAnonymousUserError("Called logOut but the current user is anonymous.")
}

fun Purchases.getCustomerInfoWith(
    onError: (error: PurchasesError) -> Unit,
    onSuccess: (customerInfo: CustomerInfo) -> Unit
) = restore(onError, onSuccess)
