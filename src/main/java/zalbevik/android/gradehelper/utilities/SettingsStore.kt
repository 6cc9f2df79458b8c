package zalbevik.android.gradehelper.utilities

import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The account state the repositories read to decide on cloud sync: signed in while Firebase Auth
 * has a user.
 */
class SettingsStore {
    private val signedIn = MutableStateFlow(Firebase.auth.currentUser != null)

    val signedInFlow: StateFlow<Boolean> = signedIn

    init {
        Firebase.auth.addAuthStateListener { signedIn.value = it.currentUser != null }
    }

    suspend fun isSignedIn(): Boolean = signedIn.value
}
