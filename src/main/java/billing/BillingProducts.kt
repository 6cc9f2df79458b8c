package billing

/** The Play products that unlock Plus: two subscriptions and a one-time purchase. */
object BillingProducts {
    const val MONTHLY = "premium_monthly_v3"
    const val YEARLY = "premium_yearly_v3"
    const val LIFETIME = "premium_lifetime"

    fun subscriptionIds(): List<String> = listOf(MONTHLY, YEARLY)

    fun inAppIds(): List<String> = listOf(LIFETIME)

    fun productIds(): Collection<String> = subscriptionIds() + inAppIds()
}
