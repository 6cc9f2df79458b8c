package dao

import kotlinx.coroutines.flow.Flow
import model.Subscription

/**
 * The cached subscriptions (table subscriptions); data/disk/db/SubscriptionDao implements it.
 */
interface SubscriptionDataSource {
    suspend fun getAllSubscriptions(): List<Subscription>

    suspend fun deleteAll()

    /** A subscription whose key is already stored replaces it. */
    suspend fun insert(purchaseList: List<Subscription>)

    /** Leaves exactly [subscriptionList] stored. */
    suspend fun replaceAll(subscriptionList: List<Subscription>) {
        deleteAll()
        insert(subscriptionList)
    }

    fun observeSubscriptions(): Flow<List<Subscription>>
}
