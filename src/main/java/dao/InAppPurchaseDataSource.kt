package dao

import kotlinx.coroutines.flow.Flow
import model.Product

/**
 * The cached one-time purchases (table in_app); data/disk/db/InAppPurchaseDao implements it.
 */
interface InAppPurchaseDataSource {
    suspend fun getAllPurchases(): List<Product>

    suspend fun deleteAll()

    /** A purchase whose key is already stored replaces it. */
    suspend fun insert(purchaseList: List<Product>)

    /** Leaves exactly [purchaseList] stored. */
    suspend fun replaceAll(purchaseList: List<Product>) {
        deleteAll()
        insert(purchaseList)
    }

    fun observePurchases(): Flow<List<Product>>
}
