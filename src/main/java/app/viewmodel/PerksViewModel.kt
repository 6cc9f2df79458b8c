package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.restorePurchasesWith
import utils.ConsumableEvent
import zalbevik.android.gradehelper.utilities.MyApplication

/**
 * The paywall's actions. A purchase needs the activity in front, so it is handed to the host
 * activity as an event (see BaseActivity); a restore asks the purchases service again.
 */
class PerksViewModel(application: Application) : AndroidViewModel(application) {

    private val _purchaseEvent = MutableLiveData<ConsumableEvent<String>>()
    /** The product id the user chose to buy. */
    val purchaseEvent: LiveData<ConsumableEvent<String>> = _purchaseEvent

    fun purchaseSubscription(id: String) {
        _purchaseEvent.value = ConsumableEvent(id)
    }

    fun purchaseInApp(id: String) {
        _purchaseEvent.value = ConsumableEvent(id)
    }

    fun restore() {
        val repository = getApplication<MyApplication>().attachmentRepository
        Purchases.sharedInstance.restorePurchasesWith(onError = {}, onSuccess = repository::cacheCustomerInfo)
    }
}
