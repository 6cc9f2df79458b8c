package zalbevik.android.gradehelper

import androidx.appcompat.app.AppCompatActivity
import dialogs.PremiumPromptDialog

/** The base of the app's activities. */
open class BaseActivity : AppCompatActivity() {

    /** Closes this screen. */
    fun finishActivity() = finish()

    /** Goes back as the system back button does. */
    fun navigateBack() = onBackPressedDispatcher.onBackPressed()

    /** Offers the paid plan: a premium feature was asked for. */
    fun showBillingDialog() = PremiumPromptDialog().show(supportFragmentManager, PremiumPromptDialog::class.simpleName)

    /** An editor refused a premium-only step (the plan is unpaid). */
    fun onCommitClosed() = showBillingDialog()
}
