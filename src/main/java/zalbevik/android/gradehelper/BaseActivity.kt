package zalbevik.android.gradehelper

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.viewmodel.PerksViewModel
import kotlinx.coroutines.launch
import zalbevik.android.gradehelper.utilities.MyApplication
import premium.PremiumDialog as PremiumPromptDialog

/** The base of the app's activities. */
open class BaseActivity : AppCompatActivity() {

    private val perksViewModel: PerksViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The paywall (shown over this activity) picks a product; Play's purchase screen needs the activity.
        perksViewModel.purchaseEvent.observe(this) { event ->
            event.getContentIfNotHandled()?.let { productId ->
                (application as MyApplication).getBillingClientLifecycle().launchBillingFlow(this, productId)
            }
        }
    }

    /** Closes this screen. */
    fun finishActivity() = finish()

    /** Goes back as the system back button does. */
    fun navigateBack() = onBackPressedDispatcher.onBackPressed()

    /** Builds the screen again, e.g. after the signed-in account changed. */
    fun refreshContent() = recreate()

    /** Syncs the user's purchases with the purchases service. */
    fun startSync() {
        lifecycleScope.launch { (application as MyApplication).attachmentRepository.fetchStatus() }
    }

    /** Waits until the user's purchase status is known. */
    suspend fun awaitInitialized() = (application as MyApplication).attachmentRepository.awaitStatus()

    /** Offers the paid plan: a premium feature was asked for. */
    fun showBillingDialog() = PremiumPromptDialog().show(supportFragmentManager, PremiumPromptDialog::class.simpleName)

    /** An editor refused a premium-only step (the plan is unpaid). */
    fun onCommitClosed() = showBillingDialog()
}
