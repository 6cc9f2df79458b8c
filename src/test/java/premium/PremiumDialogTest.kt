/*
 * Shows PremiumDialog over MainActivity with no store connection and checks its unpaid state. The
 * perks pager has one page per Perk, the connection-failed layout is visible, the purchase actions
 * are hidden and disabled, and the purchased layout is gone. It then asks ProductStatusViewModel,
 * built by BillingViewModelFactory, for the customer's status and expects no Plus.
 */
package premium

import android.os.Looper
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import app.viewmodel.BillingViewModelFactory
import app.viewmodel.ProductStatusViewModel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication

@RunWith(RobolectricTestRunner::class)
class PremiumDialogTest {

    @Test
    fun paywallOpensUnpaidAndThePlusCheckStaysClosed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // As the editors do when a Plus feature is asked for without Plus.
        PremiumDialog().show(activity.supportFragmentManager, PremiumDialog::class.java.simpleName)
        shadowOf(Looper.getMainLooper()).idle()

        // The dialog is found again by the tag it was shown under, once the looper has run the
        // fragment transaction.
        val dialog = activity.supportFragmentManager.findFragmentByTag(PremiumDialog::class.java.simpleName) as PremiumDialog
        assertTrue(dialog.isDialogShowing)
        val view = dialog.requireView()
        assertEquals(Perk.all().size, view.findViewById<ViewPager2>(R.id.vpPerks).adapter!!.itemCount)
        // Without the Play Store nothing can be bought, and nothing is shown as purchased.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.layoutConnectionFailed).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.layoutActions).visibility)
        assertFalse(view.findViewById<View>(R.id.btnPurchase).isEnabled)
        assertEquals(View.GONE, view.findViewById<View>(R.id.layoutPurchased).visibility)

        // activity.viewModels returns the activity's instance of the view model, creating it with
        // the factory if none exists yet.
        val status: ProductStatusViewModel by activity.viewModels {
            BillingViewModelFactory(activity.application, (activity.application as MyApplication).attachmentRepository)
        }
        var hasPlus: Boolean? = null
        // queryCustomerInfo runs in the activity's lifecycle scope. Idling the main looper lets
        // the coroutine finish and set hasPlus before it is checked.
        activity.lifecycleScope.launch { hasPlus = status.queryCustomerInfo() }
        shadowOf(Looper.getMainLooper()).idle()
        // Comparing with false fails both when hasPlus is true and when the coroutine never
        // completed and left it null.
        assertEquals(false, hasPlus)
        assertFalse(status.purchaseStatus.value)
    }
}
