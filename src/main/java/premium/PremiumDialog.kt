/*
 * Shows a bottom sheet where the user picks a monthly, yearly or lifetime premium plan and starts
 * a purchase. onCreate gets the billing client lifecycle from the application and loads remote
 * config into PremiumViewModel, loading it again when the "offer_subscriptions" key changes.
 * onCreateView inflates and styles the layout, and onViewCreated wires the click handlers and then
 * calls observeBillingProducts. That method collects view-model flows while the fragment is
 * STARTED to switch layouts, plan borders and the purchase button, and it observes product
 * LiveData to bind prices and record product ids. The purchase button later reads those ids, and
 * all three view models are activity-scoped, so other fragments of the same activity share their
 * state.
 */
package premium

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.dialog.BaseBottomSheet
import app.livedata.ThemeAttributes
import app.viewmodel.BillingViewModelFactory
import app.viewmodel.PerksViewModel
import app.viewmodel.ProductStatusViewModel
import billing.BillingClientLifecycle
import billing.ConnectionState
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.ProductDetails
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.ktx.remoteConfig
import zalbevik.android.gradehelper.BaseActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.FragmentPremiumBinding
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.launch
import util.ext.combineStateIn
import util.ext.isDarkMode

/**
 * Bottom sheet fragment whose visible state is driven by the plan selection, connection state and
 * purchase state held in the view models.
 */
class PremiumDialog : BaseBottomSheet() {
    companion object

    /**
     * Set in onCreateView and cleared in onDestroyView, so _binding's !! throws
     * NullPointerException if it is read before the view exists or after it is destroyed.
     */
    private var binding: FragmentPremiumBinding? = null
    private val _binding get() = binding!!

    private val premiumViewModel: PremiumViewModel by activityViewModels()
    private val perksViewModel: PerksViewModel by activityViewModels()
    private lateinit var billingPremiumPerksPagerAdapter: PerksPagerAdapter
    /**
     * Built by BillingViewModelFactory from the application and its billing repository; the cast
     * requires the activity's Application to be MyApplication.
     */
    private val purchaseViewModel: ProductStatusViewModel by activityViewModels {
        val application = requireActivity().application
        val activityApplication = (activity?.application) as MyApplication
        BillingViewModelFactory(application, activityApplication.getBillingRepository())
    }

    private lateinit var billingClientLifecycle: BillingClientLifecycle
    private lateinit var remoteConfig: FirebaseRemoteConfig

    /**
     * Only offers with a null offerId count here. Each offer's pricing phases are sorted by price
     * in micros, and the cheapest phase's pair is kept. Across offers, the pair with the lowest
     * micros wins, and an empty phase list counts as Long.MAX_VALUE. For example, offers whose
     * cheapest phases are 2_990_000 and 4_990_000 give the first one's formatted price. The result
     * is null when offer details are null or when no offer has a null offerId.
     */
    private fun getFormattedPrice(productDetails: ProductDetails): String? {
        return productDetails.let {
            val subscriptionOfferTokens =
                productDetails.subscriptionOfferDetails?.filter { it.offerId == null }
            subscriptionOfferTokens?.map {
                val check =
                    it.pricingPhases.pricingPhaseList.sortedWith(PricingPhaseComparator()).map {
                        it.priceAmountMicros to it.formattedPrice
                    }.firstOrNull()
                check
            }?.minByOrNull { it?.first ?: Long.MAX_VALUE }?.second
        }
    }

    /**
     * Returns true only if some offer has the id "free-trial"; null offer details give false.
     */
    private fun hasFreeTrial(productDetails: ProductDetails): Boolean {
        return productDetails.subscriptionOfferDetails?.any { it.offerId == "free-trial" }
            ?: false
    }

    /**
     * Looks up the Material bottom sheet container, clears its background color and forces it to
     * expanded. With skipCollapsed set, dragging the sheet down hides it instead of stopping at
     * the collapsed state. It is called on every global layout pass.
     */
    private fun expandBottomSheet() {
        requireDialog().run {
            findViewById<FrameLayout>(R.id.design_bottom_sheet).also {
                it.setBackgroundColor(Color.TRANSPARENT)
                BottomSheetBehavior.from(it).apply {
                    skipCollapsed = true
                    state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
    }

    /**
     * Uses null-safe binding access, so a call after onDestroyView does nothing. The 0.5 alpha for
     * the disabled state matches the initial state set in onViewCreated, and the alpha animates
     * over 330 ms.
     */
    private fun setPurchaseEnabled(isEnabled: Boolean) {
        binding?.btnPurchase?.apply {
            this.isEnabled = isEnabled
            animate().alpha(if (isEnabled) 1F else 0.5F).setDuration(330)
        }
    }

    /**
     * Null details mean the product did not load: the price is replaced by the error text, and the
     * card is disabled and dimmed so its click listener cannot select the plan.
     */
    private fun bindLifetimePrice(productDetails: ProductDetails?) {
        _binding.layoutProducts.apply {
            productDetails?.let { details ->
                tvLifetimePrice.text = details.oneTimePurchaseOfferDetails?.formattedPrice
                cardLifetime.isEnabled = true
                cardLifetime.alpha = 1F
            } ?: run {
                tvLifetimePrice.setText(R.string.message_error)
                cardLifetime.isEnabled = false
                cardLifetime.alpha = 0.5F
            }
        }
    }

    /**
     * The price text is "formatted price / caption". The trial badge is shown only when
     * hasFreeTrial finds the free-trial offer, and it is hidden whenever the product is missing.
     */
    private fun bindMonthlyPrice(productDetails: ProductDetails?) {
        _binding.layoutProducts.apply {
            productDetails?.let {
                tvMonthlyPrice.text = "${getFormattedPrice(it)} / ${getString(R.string.billing_payment_monthly_caption)}"
                cardMonthly.isEnabled = true
                cardMonthly.alpha = 1F
                badgeMonthlyTrial.visibility =
                    if (hasFreeTrial(it)) View.VISIBLE else View.GONE
            } ?: run {
                tvMonthlyPrice.setText(R.string.message_error)
                cardMonthly.isEnabled = false
                cardMonthly.alpha = 0.5F
                badgeMonthlyTrial.visibility = View.GONE
            }
        }
    }

    /**
     * Mirrors bindMonthlyPrice, using the yearly views and caption.
     */
    private fun bindYearlyPrice(productDetails: ProductDetails?) {
        _binding.layoutProducts.apply {
            productDetails?.let {
                tvYearlyPrice.text = "${getFormattedPrice(it)} / ${getString(R.string.billing_payment_yearly_caption)}"
                cardYearly.isEnabled = true
                cardYearly.alpha = 1F
                badgeYearlyTrial.visibility =
                    if (hasFreeTrial(it)) View.VISIBLE else View.GONE
            } ?: run {
                tvYearlyPrice.setText(R.string.message_error)
                cardYearly.isEnabled = false
                cardYearly.alpha = 0.5F
                badgeYearlyTrial.visibility = View.GONE
            }
        }
    }

    /**
     * Runs on the fragment's lifecycleScope. For a BaseActivity it first suspends on
     * awaitInitialized, and only then reads the current snapshot values. The support dialog
     * appears only when both in-app products and subscriptions are empty; otherwise this shows
     * nothing.
     */
    private fun restorePurchases() = lifecycleScope.launch {
        val activity = activity
        if (activity is BaseActivity) {
            activity.awaitInitialized()
        }
        val hasNoPayments =
            purchaseViewModel.inAppProducts.value.isEmpty() && purchaseViewModel.subscriptions.value.isEmpty()
        if (hasNoPayments) {
            MaterialDialog(requireContext()).apply {
                cornerRadius(res = R.dimen.bottom_sheet_corner_radius)

                title(R.string.billing_dialog_error_restore_purchases_title)
                message(R.string.billing_dialog_error_restore_purchases_content)
                negativeButton(R.string.label_cancel)
                positiveButton(R.string.billing_dialog_contact_support) {
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://app.example/support/payments")
                            )
                        )
                    } catch (ex: ActivityNotFoundException) {
                        // If no activity can open the support page, the failure is logged and the
                        // dialog stays dismissible.
                        Log.e("BillingDialog", "Could not launch a browser.", ex)
                    }
                }
                show()
            }
        }
    }

    /**
     * Must run after the view exists, because every collector writes through _binding. The
     * repeatOnLifecycle block cancels its three child collectors on STOP and starts them again on
     * START, and each collector then handles the current state again. The LiveData observers below
     * are tied to viewLifecycleOwner instead.
     */
    private fun observeBillingProducts() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Without subscriptions, the monthly and yearly cards are hidden and the terms
                // text switches to the variant without subscriptions.
                launch {
                    // Show subscription plans and matching terms only when subscriptions are offered
                    premiumViewModel.hasSubscriptions.collect { it ->
                        _binding.layoutProducts.cardMonthly.visibility = if (it) View.VISIBLE else View.GONE
                        _binding.layoutProducts.cardYearly.visibility = if (it) View.VISIBLE else View.GONE
                        _binding.layoutProducts.tvTerms.setText(if (it) R.string.premium_billing_subscription_terms else R.string.premium_billing_terms_without_subscriptions)
                    }

                }
                // Pairs owned purchases with pending ones. (false, false) shows the plans and
                // footer. (true, any) shows the purchased layout without a restore button. (false,
                // true) shows it with the restore button.
                launch {
                    purchaseViewModel.hasPurchases.combineStateIn(
                        purchaseViewModel.pendingPurchases,
                        lifecycleScope,
                        SharingStarted.WhileSubscribed()
                    ) { hasPurchases, pending -> hasPurchases to pending }.collect { (hasOnly, pending) ->
                        if (!hasOnly && !pending) {
                            // Default mode
                            _binding.layoutProducts.root.visibility = View.VISIBLE
                            _binding.layoutPlansFooter.visibility = View.VISIBLE
                            _binding.layoutPurchased.root.visibility = View.GONE
                        } else {
                            _binding.layoutProducts.root.visibility = View.GONE
                            _binding.layoutPlansFooter.visibility = View.GONE
                            _binding.layoutPurchased.root.visibility = View.VISIBLE
                            _binding.layoutPurchased.btnRestore.visibility =
                                if (hasOnly) View.GONE else View.VISIBLE
                            _binding.layoutPurchased.ivIcon.setImageResource(R.drawable.ic_thumb_up_colored)
                        }
                    }
                }
                // Re-renders on any change to the selected plan or the billing connection state.
                // All state layouts and borders are reset before the matching ones are shown, so
                // the reset must stay ahead of the when blocks or old selections would remain
                // visible.
                launch {
                    premiumViewModel.selectedPlan.combineStateIn(
                        billingClientLifecycle.connectionState,
                        lifecycleScope, SharingStarted.WhileSubscribed()
                    ) { plan, connectionState -> plan to connectionState }.collect { (plan, connectionState) ->
                        // Hide all
                        _binding.layoutNotConnected.root.visibility = View.GONE
                        _binding.layoutConnectionFailed.root.visibility = View.GONE
                        _binding.layoutContent.visibility = View.GONE

                        // Display appropriate message, as needed
                        when (connectionState) {
                            // NOT_CONNECTED and FAILED_TO_CONNECT each show their own layout and
                            // hide the action buttons. Every other state shows the content and
                            // actions.
                            ConnectionState.NOT_CONNECTED -> {
                                _binding.layoutNotConnected.root.visibility = View.VISIBLE
                                _binding.layoutActions.visibility = View.GONE
                            }
                            ConnectionState.FAILED_TO_CONNECT -> {
                                _binding.layoutConnectionFailed.root.visibility = View.VISIBLE
                                _binding.layoutActions.visibility = View.GONE
                            }
                            else -> {
                                // Show content in any other state
                                _binding.layoutContent.visibility = View.VISIBLE
                                _binding.layoutActions.visibility = View.VISIBLE
                            }
                        }

                        // Resetting returns each card background to its first layer, so only the
                        // newly selected card animates its transition.
                        _binding.layoutProducts.run {
                            // Reset the border transitions and hide all product selections
                            (cardMonthly.background as? TransitionDrawable)?.resetTransition()
                            (cardYearly.background as? TransitionDrawable)?.resetTransition()
                            (cardLifetime.background as? TransitionDrawable)?.resetTransition()
                            borderMonthly.visibility = View.GONE
                            borderYearly.visibility = View.GONE
                            borderLifetime.visibility = View.GONE
                        }

                        // message stays empty when product details have not loaded, which hides
                        // tvMessage instead of showing a confirmation without a price.
                        if (plan != null) {
                            var message = ""
                            when (plan) {
                                PremiumViewModel.Plan.MONTHLY -> {
                                    // Show and animate border
                                    _binding.layoutProducts.borderMonthly.visibility = View.VISIBLE
                                    (_binding.layoutProducts.cardMonthly.background as? TransitionDrawable)?.startTransition(
                                        330
                                    )

                                    // The subscriptions map is keyed by product id and may be null
                                    // or lack the key before products load.
                                    val productDetails =
                                        billingClientLifecycle.subscriptions.value?.get("premium_monthly_v3")

                                    // Build and set confirmation message
                                    if (productDetails != null) {
                                        message = getString(
                                            R.string.premium_billing_message_monthly,
                                            getFormattedPrice(productDetails)
                                        )
                                    }
                                    _binding.tvMessage.text = message
                                    _binding.tvMessage.visibility =
                                        if (message.isNotBlank()) View.VISIBLE else View.GONE
                                }
                                PremiumViewModel.Plan.YEARLY -> {
                                    // Show and animate border
                                    _binding.layoutProducts.borderYearly.visibility = View.VISIBLE
                                    (_binding.layoutProducts.cardYearly.background as? TransitionDrawable)?.startTransition(
                                        330
                                    )

                                    // Same lookup as the monthly branch, using the yearly product
                                    // key.
                                    val productDetails =
                                        billingClientLifecycle.subscriptions.value?.get("premium_yearly_v3")

                                    // Build and set confirmation message
                                    if (productDetails != null) {
                                        message = getString(
                                            R.string.premium_billing_message_yearly,
                                            getFormattedPrice(productDetails)
                                        )
                                    }
                                    _binding.tvMessage.text = message
                                    _binding.tvMessage.visibility =
                                        if (message.isNotBlank()) View.VISIBLE else View.GONE
                                }
                                PremiumViewModel.Plan.LIFETIME -> {
                                    // Show and animate border
                                    _binding.layoutProducts.borderLifetime.visibility = View.VISIBLE
                                    (_binding.layoutProducts.cardLifetime.background as? TransitionDrawable)?.startTransition(
                                        330
                                    )

                                    // Get product details and price
                                    val price =
                                        billingClientLifecycle.inAppProducts.value?.get("premium_lifetime")?.oneTimePurchaseOfferDetails?.formattedPrice

                                    // Build and set confirmation message
                                    if (price != null) {
                                        message = price
                                    }
                                    // The template is applied only when a price was found; a blank
                                    // message is set as is and the view is hidden below.
                                    _binding.tvMessage.text =
                                        if (message.isBlank()) message
                                        else getString(R.string.premium_billing_message_lifetime, message)
                                    _binding.tvMessage.visibility =
                                        if (message.isNotBlank()) View.VISIBLE else View.GONE
                                }
                            }
                        }
                        // Purchase is enabled only when the client is CONNECTED and a plan is
                        // chosen. For example, CONNECTED with no plan gives disabled, and
                        // FAILED_TO_CONNECT with MONTHLY also gives disabled.
                        setPurchaseEnabled(
                            connectionState == ConnectionState.CONNECTED
                                    && plan != null
                        )
                    }
                }
            }
        }
        // Monitor product details for changes
        billingClientLifecycle.inAppProducts.observe(viewLifecycleOwner) { products ->
            premiumViewModel.lifetimeProductId = products["premium_lifetime"]?.productId
            bindLifetimePrice(products["premium_lifetime"])
        }
        billingClientLifecycle.subscriptions.observe(viewLifecycleOwner) { subs ->
            // Bind monthly subscription price
            premiumViewModel.monthlyProductId = subs["premium_monthly_v3"]?.productId
            bindMonthlyPrice(subs["premium_monthly_v3"])
            // Bind yearly subscription price
            premiumViewModel.yearlyProductId = subs["premium_yearly_v3"]?.productId
            bindYearlyPrice(subs["premium_yearly_v3"])
        }
    }

    /**
     * The billing client lifecycle comes from the application object, so the cast requires
     * MyApplication. The pager adapter is built with the activity, so its perk fragments belong to
     * the activity's FragmentManager. Remote config is loaded once the lifecycle reaches CREATED.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        billingClientLifecycle =
            requireContext().applicationContext.let { it as MyApplication }.getBillingClientLifecycle()
        billingPremiumPerksPagerAdapter = PerksPagerAdapter(requireActivity())
        remoteConfig = Firebase.remoteConfig
        lifecycleScope.launchWhenCreated {
            premiumViewModel.loadRemoteConfig(remoteConfig)
        }
        // Real-time config updates lead to activation and a reload only when "offer_subscriptions"
        // is among the updated keys. The reload waits for activation to complete so that
        // loadRemoteConfig sees the new values.
        remoteConfig.addOnConfigUpdateListener(object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                if (configUpdate.updatedKeys.contains("offer_subscriptions")) {
                    // Refresh data
                    remoteConfig.activate().addOnCompleteListener {
                        lifecycleScope.launchWhenCreated {
                            premiumViewModel.loadRemoteConfig(remoteConfig)
                        }
                    }
                }
            }

            // Update errors are only logged with their code; the previously loaded config stays in
            // use.
            override fun onError(error: FirebaseRemoteConfigException) {
                Log.w(
                    "BillingDialog",
                    "Config update error with code: ${error.code}",
                    error
                )
            }

        })
    }

    /**
     * Only inflates, styles and attaches the pager here; click handlers and observers are set up
     * in onViewCreated, once the view exists.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentPremiumBinding.inflate(inflater, container, false)

        // Adjust styles
        _binding.viewBackground.apply {
            // Dark mode tints the backdrop with colorSurfaceInverse at 5% alpha, and light mode
            // uses colorSurfaceVariant at 30%.
            if (context.isDarkMode()) {
                alpha = 0.05F
                val tint = ThemeAttributes.resolveAttributeData(
                    requireContext(),
                    R.attr.colorSurfaceInverse
                )
                setBackgroundColor(tint)
            } else {
                alpha = 0.3F
                val tint =
                    ThemeAttributes.resolveAttributeData(
                        requireContext(),
                        R.attr.colorSurfaceVariant
                    )
                setBackgroundColor(tint)
            }
        }
        // The card's fill and stroke are both set to the same outlineColor value.
        _binding.card.run {
            setCardBackgroundColor(outlineColor)
            strokeColor = outlineColor
        }
        // The adapter must be set before attachTo, because the dots indicator reads the page count
        // from the pager.
        _binding.vpPerks.adapter = billingPremiumPerksPagerAdapter
        _binding.dotsIndicator.attachTo(_binding.vpPerks)

        _binding.btnClose.setOnClickListener { dismiss() }

        return _binding.root
    }

    /**
     * After this, setPurchaseEnabled becomes a no-op, but any _binding access would throw.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * True only while a dialog exists, is showing, and the fragment is not being removed.
     */
    val isDialogShowing: Boolean
        get() = run {
            dialog?.isShowing == true && !isRemoving
        }

    /**
     * Sets the initial state: no borders and a dimmed, disabled purchase button until the
     * selectedPlan collector enables it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hide all
        _binding.layoutProducts.run {
            borderMonthly.visibility = View.GONE
            borderYearly.visibility = View.GONE
            borderLifetime.visibility = View.GONE
        }
        _binding.btnPurchase.run {
            isEnabled = false
            alpha = 0.5F
        }

        // A card click only updates selectedPlan in PremiumViewModel; the collector in
        // observeBillingProducts then draws the border and message.
        _binding.layoutProducts.run {
            cardMonthly.setOnClickListener { premiumViewModel.selectPlan(PremiumViewModel.Plan.MONTHLY) }
            cardYearly.setOnClickListener { premiumViewModel.selectPlan(PremiumViewModel.Plan.YEARLY) }
            cardLifetime.setOnClickListener { premiumViewModel.selectPlan(PremiumViewModel.Plan.LIFETIME) }
        }

        // Maps the selected plan to the product id recorded by the LiveData observers.
        // Subscriptions go through purchaseSubscription and lifetime goes through purchaseInApp. A
        // null id or no plan does nothing.
        _binding.btnPurchase.setOnClickListener {
            when (premiumViewModel.selectedPlan.value) {
                PremiumViewModel.Plan.MONTHLY -> {
                    premiumViewModel.monthlyProductId?.let {
                        perksViewModel.purchaseSubscription(
                            it
                        )
                    }
                }
                PremiumViewModel.Plan.YEARLY -> {
                    premiumViewModel.yearlyProductId?.let {
                        perksViewModel.purchaseSubscription(
                            it
                        )
                    }
                }
                PremiumViewModel.Plan.LIFETIME -> {
                    premiumViewModel.lifetimeProductId?.let {
                        perksViewModel.purchaseInApp(it)
                    }
                }
                null -> {}
            }
        }

        // Restore purchases button
        _binding.layoutPurchased.btnRestore.setOnClickListener {
            perksViewModel.restore()
        }

        // Buttons to access the support page if no payments made.
        _binding.layoutProducts.btnRestorePurchases.setOnClickListener { restorePurchases() }

        // Stops the window from resizing or panning when the soft keyboard opens.
        requireDialog().window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        // Force dialog to full layout
        view.viewTreeObserver.addOnGlobalLayoutListener {
            expandBottomSheet()
        }

        observeBillingProducts()
    }

    /**
     * Orders phases by ascending price in micros, for example 0 before 4_990_000, so the first
     * phase after sorting is the cheapest.
     */
    private class PricingPhaseComparator : Comparator<ProductDetails.PricingPhase> {
        override fun compare(
            pricingPhase1: ProductDetails.PricingPhase,
            pricingPhase2: ProductDetails.PricingPhase
        ): Int {
            return pricingPhase1.priceAmountMicros.compareTo(pricingPhase2.priceAmountMicros)
        }
    }

    /**
     * One page per entry of Perk.all(); each createFragment call builds a new PerkFragment for
     * that position.
     */
    private inner class PerksPagerAdapter(
        fa: FragmentActivity
    ) : FragmentStateAdapter(fa) {
        override fun getItemCount(): Int = Perk.all().size

        override fun createFragment(position: Int): Fragment {
            return PerkFragment.newInstance(Perk.all()[position])
        }
    }
}
