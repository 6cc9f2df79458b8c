/*
 * Tracks the signed-in Firebase user and keeps RevenueCat's customer identity in step with it. An
 * auth-state listener registered at construction feeds onAuthChanged. That method posts a sign-in
 * event when the uid changes, logs RevenueCat in or out, then updates the user StateFlow read by
 * isSignedIn, user and getUserLiveData. signInWithGoogle wraps the Firebase credential task as a
 * suspending call with a timeout, and its result reaches the StateFlow only through that listener.
 * Sign-out events are posted only by emitSignOut.
 */
package app.repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.logInWith
import com.revenuecat.purchases.logOutWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import utils.ConsumableEvent as Event
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The default scope uses a SupervisorJob, so one failed child coroutine does not cancel the others
 * launched by the base class.
 */
class AuthRepository (
    context: Context,
    externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) : BaseRepository(context, externalScope) {

    // Sign-in/sign-out results as LiveData for observation
    val signInResult = MutableLiveData<Event<String?>>()
    /**
     * Set only by emitSignOut; auth changes never post here.
     */
    val signOutResult = MutableLiveData<Event<Unit>>()

    // User state as MutableStateFlow for reactive updates
    private val _user = MutableStateFlow<FirebaseUser?>(null)
    /**
     * Read-only view of _user; it stays null until the auth listener first runs.
     */
    val user: StateFlow<FirebaseUser?> = _user

    // LiveData version of the user state
    fun getUserLiveData(): LiveData<FirebaseUser?> = _user.asLiveData()

    /**
     * Reads the cached StateFlow value, not FirebaseAuth directly, so it returns false until
     * onAuthChanged has run at least once.
     */
    fun isSignedIn(): Boolean {
        return _user.value != null
    }

    init {
        // Firebase calls the listener once on registration with the current state, then on each
        // sign-in or sign-out. The base class registers its own listener first, because its init
        // runs before this one.
        Firebase.auth.addAuthStateListener { onAuthChanged(it) }
    }

    fun emitSignOut() {
        // Uses LiveData.value, which must be set on the main thread.
        signOutResult.value = Event(Unit)
    }

    @Suppress("SpellCheckingInspection")
    suspend fun signInWithGoogle(account: GoogleSignInAccount): FirebaseUser =
        withTimeout(30000) {
            suspendCancellableCoroutine { continuation ->
                val credential = GoogleAuthProvider.getCredential(account.idToken, null)
                val authTask = Firebase.auth.signInWithCredential(credential)

                // A success result with no user becomes an IllegalStateException, so callers get
                // either a non-null user or an exception.
                authTask.addOnSuccessListener { result ->
                    result.user?.also { continuation.resume(it) }
                        ?: continuation.resumeWithException(
                            IllegalStateException("Unexpected result for Firebase Auth.")
                        )
                }.addOnFailureListener { exception -> continuation.resumeWithException(exception) }
            }
        }

    private fun onAuthChanged(auth: FirebaseAuth) {
        val user = auth.currentUser

        // Check if this is a new sign-in and emit the event
        if (user?.uid != _user.value?.uid) {
            // The uids are compared, so an event fires on null to user, user to null, or one user
            // to another. The event carries the new uid, or null on sign-out. On a first callback
            // with nobody signed in, null equals null, so no event fires.
            signInResult.value = Event(user?.uid)
        }

        if (user != null) {
            // Runs on every callback that has a user, even when the uid is unchanged.
            Purchases.sharedInstance.logInWith(
                user.uid,
                onError = { error ->
                    logSignInError(error)
                },
                onSuccess = { customerInfo, created ->
                    logRevenueCatUpdate(user.uid, customerInfo, created)
                }
            )
        } else {
            // Runs on every callback without a user, including the first one at start-up when
            // nobody is signed in.
            Purchases.sharedInstance.logOutWith(
                onError = { error ->
                    logSignOutError(error)
                },
                onSuccess = { customerInfo ->
                    logCustomerInfoUpdate(customerInfo)
                }
            )
        }


        // Update the StateFlow
        if (user != _user.value) {
            // Updated only after the RevenueCat calls have been started. Their callbacks run later
            // and read _user.value at that time.
            _user.value = user
        }

    }

    private fun logCustomerInfoUpdate(customerInfo: CustomerInfo) {
        // Logs whatever user is current when RevenueCat answers, which may differ from the one at
        // the time of the call.
        Log.d("AuthRepository", "RevenueCat updated customerInfo for user: ${_user.value?.uid}")
    }

    private fun logSignOutError(error: PurchasesError) {
        Log.e("AuthRepository", "RevenueCat sign out failed: ${error.message}")
    }

    private fun logSignInError(error: PurchasesError) {
        Log.e("AuthRepository", "RevenueCat sign in failed: ${error.message}")
    }

    private fun logRevenueCatUpdate(uid: String, customerInfo: CustomerInfo, created: Boolean) {
        Log.d("AuthRepository", "Updated RevenueCat customerInfo for user: $uid")
    }

    companion object

}
