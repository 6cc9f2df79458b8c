/*
 * Shows the account screen: a Compose navigation host inside a view-binding layout switches
 * between the sign-in and user views as the user flow in authRepo changes, and the same flow
 * passes each user id to the purchase view model. Google sign-in runs through an activity-result
 * launcher whose callback hands the chosen account to authRepo, while the account menu signs out
 * of Firebase and then notifies authRepo. Purchases are restored through RevenueCat behind a
 * blocking progress dialog, with an atomic flag that turns away a second restore while one is
 * running. authRepo and settingsRepo are assigned in onCreate, so the composables and callbacks
 * that read them depend on onCreate having run first.
 */
package zalbevik.android.gradehelper.settings

import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import app.account.ui.SignInView
import app.account.ui.UserView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.ColorInt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.lifecycle.lifecycleScope
import app.viewmodel.BillingViewModelFactory
import app.viewmodel.ProductStatusViewModel
import billing.BillingClientLifecycle
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.elevation.SurfaceColors
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.restorePurchasesWith
import zalbevik.android.gradehelper.BaseActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.utilities.ThemeHelper
import databinding.AccountBinding
import util.ext.applyNavigationBarStyle
import livedata.initLiveData
import app.repository.AuthRepository
import app.planner.storage.RealmManager
import theme.AppTheme
import theme.WindowSizeClass
import theme.applyNavOptions
import theme.calculateWindowSizeClasses
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

class AccountActivity : BaseActivity() {

    /**
     * Set once the restore dialog is shown and cleared when RevenueCat reports success or error;
     * while it is true, restorePurchases returns at once.
     */
    private val restoreInProgress = AtomicBoolean(false)

    /**
     * Assigned in onCreate; as a lateinit it throws if read before then.
     */
    lateinit var binding: AccountBinding

    /**
     * Taken from the application in onCreate; its user flow drives both the screen chosen in
     * MainView and the view model's user check.
     */
    lateinit var authRepo: AuthRepository

    lateinit var settingsRepo: RealmManager

    /**
     * Current width class of the window, calculate on Create
     */
    lateinit var widthSizeClass: WindowSizeClass

    /**
     * Current height class of the window, calculate on Create
     */
    lateinit var heightSizeClass: WindowSizeClass

    /**
     * Read from the activity's theme on every access rather than stored; it colours the root view,
     * the navigation bar and the NavHost background.
     */
    val surface0Color: Int
        @ColorInt
        get() {
            return SurfaceColors.SURFACE_0.getColor(this)
        }

    /**
     * Elevated surface colour, handed to the Compose views through getCardColor.
     */
    val surface1Color: Int
        @ColorInt
        get() {
            return SurfaceColors.SURFACE_1.getColor(this)
        }

    /**
     * Next elevation step, handed out through buttonBackgroundColor.
     */
    val surface2Color: Int
        @ColorInt
        get() {
            return SurfaceColors.SURFACE_2.getColor(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Lets content draw behind the system bars; the insets listener at the end of onCreate
        // moves the toolbar back below the status bar.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        ThemeHelper.applyTheme(this)

        // Both repositories must be set before setContent and the collector below, since both read
        // authRepo.
        authRepo = (application as MyApplication).authRepository
        settingsRepo = (application as MyApplication).settingsRepository

        binding = AccountBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The pair holds the width class first and the height class second.
        val sizeClasses = calculateWindowSizeClasses(this)
        widthSizeClass = sizeClasses.first
        heightSizeClass = sizeClasses.second

        // The Compose tree lives inside the binding's ComposeView, so the toolbar stays an
        // ordinary view above it.
        binding.composeView.setContent {
            AppTheme {
                MainView()
            }
        }

        // The plan shown follows the signed-in user's purchases.
        lifecycleScope.launch {
            // Every emission, including null after sign-out, hands the uid or null to the view
            // model; the view model is created here on first access, and the collection ends with
            // the lifecycle scope.
            authRepo.user.collect { viewModel.checkUserChanged(it?.uid) }
        }

        view.setBackgroundColor(surface0Color)
        initLiveData()
        applyNavigationBarStyle(true, surface0Color)

        // Keep the toolbar below the status bar
        ViewCompat.setOnApplyWindowInsetsListener(binding.toolbar) { _, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            (binding.toolbar.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = top
            // Returning the insets unchanged lets child views still receive them.
            insets
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes the activity.
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    @Composable
    fun MainView() {
        val navController = rememberNavController()

        // Collecting as state makes MainView recompose whenever the user changes, which runs the
        // navigate call below again.
        val user by authRepo.user.collectAsState()

        // Starts on log-in; the check after the graph moves to user whenever someone is signed in.
        NavHost(
            navController = navController,
            startDestination = "log-in",
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(surface0Color))
        ) {
            this.composable(
                route = "log-in"
            ) {
                SignInView()
            }
            this.composable(
                route = "user"
            ) {
                UserView()
            }
        }

        // Show the screen that matches the sign-in state
        if (user != null) {
            // The navigate options are built by applyNavOptions with this controller, for both
            // destinations alike.
            navController.navigate("user") {
                applyNavOptions(this, navController)
            }
        } else {
            navController.navigate("log-in") {
                applyNavOptions(this, navController)
            }
        }
    }

    val statusBarSize: Dp
        @Composable
        get() {
            val density = LocalDensity.current
            // Converts the status-bar inset from pixels to dp: 72 px at density 3.0 gives 24 dp.
            return Dp(WindowInsets.statusBars.getTop(density) / density.density)
        }

    /**
     * A fixed value, not measured from the toolbar view.
     */
    val toolbarHeight: Dp
        get() = 56.dp

    /** The user's purchases and Plus status. */
    val viewModel: ProductStatusViewModel by viewModels {
        // The factory receives the application and its attachment repository; the model is built
        // lazily on first access.
        BillingViewModelFactory(application, (application as MyApplication).attachmentRepository)
    }

    /**
     * Fetched from the application on each read.
     */
    val billing: BillingClientLifecycle
        get() = (application as MyApplication).getBillingClientLifecycle()

    @ColorInt
    fun getBackgroundColor(): Int = surface0Color

    @ColorInt
    fun getCardColor(): Int = surface1Color

    @ColorInt
    fun buttonBackgroundColor(): Int = surface2Color

    /** What the sign-in button asked to do when the user leaves Google's account picker. */
    private var onSignInCancelled: (() -> Unit)? = null

    /**
     * Registered in a property initializer so the launcher exists before the activity starts. The
     * cancel callback is read and cleared first, so it runs at most once per launch; any result
     * code other than RESULT_OK counts as cancelled and skips the sign-in.
     */
    private val googleSignIn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val cancelled = onSignInCancelled
        onSignInCancelled = null
        if (result.resultCode != RESULT_OK) {
            cancelled?.invoke()
            return@registerForActivityResult
        }
        lifecycleScope.launch {
            try {
                // getResult throws ApiException when Google reports a failure; that, or any
                // exception from authRepo.signInWithGoogle, lands in the catch and shows the
                // generic error toast.
                val account = GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException::class.java)
                // The user flow then switches the screen to the user view.
                authRepo.signInWithGoogle(account)
            } catch (e: Exception) {
                Toast.makeText(this@AccountActivity, R.string.message_error, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Opens Google's account picker; the chosen account signs in to Firebase. */
    fun signInWithGoogle(onCancelled: () -> Unit) {
        // Asks for an ID token for the web client id and for the email, on top of the default
        // sign-in options.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        // Stored before launching so the result callback can find it; a second call before the
        // result arrives replaces the first callback.
        onSignInCancelled = onCancelled
        googleSignIn.launch(GoogleSignIn.getClient(this, options).signInIntent)
    }

    /** Offers to sign out. */
    fun openAccountMenu() {
        // Only the positive button signs out; cancel just closes the dialog.
        MaterialDialog(this).show {
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            title(R.string.label_sign_out)
            negativeButton(R.string.label_cancel)
            positiveButton(R.string.label_sign_out) {
                // Firebase is signed out first, then authRepo is told through emitSignOut.
                Firebase.auth.signOut()
                authRepo.emitSignOut()
            }
        }
    }

    /**
     * This and openPurchasesSync both go through launchSync to the same startSync call.
     */
    fun syncAccount() = launchSync()

    fun openPurchasesSync() = launchSync()

    fun handleBack() {
        navigateBack()
    }

    fun refresh() {
        refreshContent()
    }

    fun launchSync() = startSync()

    /**
     * Restore all purchases made of revenueCat
     */
    fun restorePurchases() {
        // Prevent restore logic from running more than once at a time
        if (restoreInProgress.get()) return

        // The progress sheet is made non-dismissable: with noAutoDismiss, cancelable(false) and
        // cancelOnTouchOutside(false), only the RevenueCat callbacks below close it.
        val sheet = MaterialDialog(this).customView(
            R.layout.dialog_progress_indeterminate,
            null,
            true
        )

        sheet.cornerRadius(null, R.dimen.bottom_sheet_corner_radius)

        sheet.noAutoDismiss()

        sheet.cancelable(false)
        sheet.cancelOnTouchOutside(false)

        // The shared progress layout's text view gets the restore message.
        sheet.findViewById<TextView>(R.id.text).setText(R.string.premium_restore_purchase_dialog_message)

        // The flag is set only after the sheet has shown; if show throws, the flag is reset and no
        // restore is requested.
        try {
            // Show dialog
            sheet.show()

            // Start operation
            restoreInProgress.set(true)
        } catch (e: Exception) {
            // We couldn't show the dialog so we know we aren't restoring
            restoreInProgress.set(false)
            return
        }

        // Both callbacks dismiss the sheet and clear the flag, so another restore can start after
        // either outcome; on success the customer info reaches the view model before the toast.
        Purchases.sharedInstance.restorePurchasesWith(
            onError = { _ ->
                sheet.dismiss()
                restoreInProgress.set(false)

                Toast.makeText(
                    this, getString(R.string.premium_restore_purchase_message_error), Toast.LENGTH_LONG
                ).show()
            },
            onSuccess = { customerInfo ->
                viewModel.updateCustomerInfo(customerInfo)
                sheet.dismiss()
                restoreInProgress.set(false)

                Toast.makeText(
                    this, getString(R.string.premium_restore_purchase_message_success), Toast.LENGTH_LONG
                ).show()
            }
        )
    }

    companion object
}
