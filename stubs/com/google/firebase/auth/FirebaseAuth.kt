// Stand-in for com.google.firebase.auth (Firebase Authentication), which is not served here and
// needs Google's servers. A plain sign-in stand-in for the process: a Google credential signs in the
// account its ID token names (the token's "sub" and "email" claims when it is a JWT, else the token
// itself names the account), each account keeping one uid; sign-out; auth-state listeners told on
// the main thread when they are added and whenever the user changes.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import org.json.JSONObject
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /** The uid of each account that has signed in, so an account gets its uid back. */
    private val uidByAccount = HashMap<String, String>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    val uid: String?
        get() = currentUser?.uid

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        mainHandler.post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val (account, email) = credential.account()
        val uid = synchronized(uidByAccount) {
            uidByAccount.getOrPut(account) { UUID.randomUUID().toString().replace("-", "").take(28) }
        }
        val user = currentUser?.takeIf { it.uid == uid } ?: FirebaseUser(uid, email)
        setUser(user)
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        setUser(null)
    }

    private fun setUser(user: FirebaseUser?) {
        val changed = user !== currentUser
        currentUser = user
        if (changed) listeners.forEach { listener -> mainHandler.post { listener.onAuthStateChanged(this) } }
    }

    companion object {
        private val sharedInstance by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = sharedInstance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(private val idToken: String?, private val accessToken: String?) {

    /** The account the credential names and its email, if the token carries one. */
    internal fun account(): Pair<String, String?> {
        val token = idToken ?: return "access:$accessToken" to null
        val parts = token.split('.')
        if (parts.size == 3) {
            runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))) }.getOrNull()?.let { claims ->
                claims.optString("sub").takeIf { it.isNotEmpty() }?.let { sub ->
                    return "google:$sub" to claims.optString("email").takeIf { it.isNotEmpty() }
                }
            }
        }
        return "google:$token" to null
    }
}

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential {
        require(idToken != null || accessToken != null) { "Must specify an idToken or an accessToken." }
        return AuthCredential(idToken, accessToken)
    }
}

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
