package model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A one-time purchase as cached in the in_app table.
 */
@Entity(tableName = "in_app")
data class Product(
    @PrimaryKey val primaryKey: Int,
    val isAlreadyOwned: Boolean,
    val isLocalPurchase: Boolean,
    val product: String?,
    val purchaseToken: String?,
    val isRegisterable: Boolean,
    val isAcknowledged: Boolean
)
