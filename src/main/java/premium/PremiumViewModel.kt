package premium

import androidx.lifecycle.ViewModel
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The paywall's state: which plans are offered and which one the user picked. */
class PremiumViewModel : ViewModel() {

    enum class Plan { MONTHLY, YEARLY, LIFETIME }

    private val _hasSubscriptions = MutableStateFlow(false)
    /** Whether the subscription plans are offered besides the lifetime one (Remote Config "offer_subscriptions"). */
    val hasSubscriptions: Flow<Boolean> = _hasSubscriptions

    private val _selectedPlan = MutableStateFlow<Plan?>(null)
    val selectedPlan: StateFlow<Plan?> = _selectedPlan

    var monthlyProductId: String? = null
    var yearlyProductId: String? = null
    var lifetimeProductId: String? = null

    fun selectPlan(plan: Plan) {
        _selectedPlan.value = plan
    }

    fun loadRemoteConfig(remoteConfig: FirebaseRemoteConfig) {
        _hasSubscriptions.value = remoteConfig.getValue("offer_subscriptions").asBoolean()
    }
}
