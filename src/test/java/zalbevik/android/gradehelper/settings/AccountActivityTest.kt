/*
 * Walks the account flow under Robolectric. MainActivity's sign-in prompt starts AccountActivity,
 * a sign-in result is fed back in the shape Google's account picker returns, and the Compose
 * screen is checked for its signed-in and signed-out texts. The helpers read the merged semantics
 * tree of the activity's ComposeView, find nodes by their Text and invoke their OnClick action.
 * They idle the main looper first, so recomposition has happened before each read.
 */
package zalbevik.android.gradehelper.settings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import java.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import zalbevik.android.gradehelper.MainActivity

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {

    /**
     * The ComposeView's first child is the Compose root, which implements ViewRootForTest; merging
     * folds a clickable's child texts into the clickable's own node.
     */
    private fun AccountActivity.nodes(): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idle()
        val root = binding.composeView.getChildAt(0) as ViewRootForTest
        return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun AccountActivity.texts(): List<String> =
        nodes().flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }

    private fun AccountActivity.click(text: String) {
        // first() throws if no node shows exactly this text; because of merging, the node found
        // carries its clickable parent's OnClick, and the !! needs that action to be set.
        val node = nodes().first { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == text } }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun signInWithGoogleShowsTheUserOnBasicAndSignOutReturnsToSignIn() {
        // A feature that needs an account asks the user to sign in.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.showSignInPrompt()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // The prompt's positive button starts AccountActivity, and the activity is built from that
        // same intent.
        val intent = shadowOf(main).nextStartedActivity
        val activity = Robolectric.buildActivity(AccountActivity::class.java, intent).setup().get()
        assertTrue(activity.texts().contains("Sign in with Google"))

        // Google's account picker answers with the chosen account and its ID token.
        activity.click("Sign in with Google")
        // The request the sign-in button started; its intent is handed back with the result so the
        // activity can match it.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The ID token has three dot-separated parts, and only the middle one, URL-safe base64
        // JSON with subject and email claims, is built from data.
        val claims = Base64.getUrlEncoder().encodeToString("""{"sub":"42","email":"ada@example.com"}""".toByteArray())
        val account = GoogleSignInAccount.zaa("42", "h.$claims.s", "ada@example.com", null, null, null, null, 0L, "42", emptySet())
        shadowOf(activity).receiveResult(
            request.intent,
            Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        )
        val signedIn = activity.texts()
        assertTrue(signedIn.contains("ada@example.com"))
        assertTrue(signedIn.contains("Basic"))
        assertFalse(signedIn.contains("Sign in with Google"))

        // Sign out asks for confirmation, which the next line accepts.
        activity.click("Sign out")
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        val signedOut = activity.texts()
        assertTrue(signedOut.contains("Sign in with Google"))
        assertFalse(signedOut.contains("ada@example.com"))
    }
}
