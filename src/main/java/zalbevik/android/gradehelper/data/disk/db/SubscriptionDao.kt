/*
 * Persists Subscription rows in the subscriptions table with Room's connection API and serves them
 * back through SubscriptionDataSource. One reusable insert adapter binds fourteen columns in the
 * order its SQL lists them. Both getAllSubscriptions and observeSubscriptions rebuild each
 * Subscription from a row by column name. Deletes and inserts take a writer connection inside a
 * transaction, and replaceAll runs the interface's default implementation inside one outer
 * transaction. Flags are stored as 0 or 1, the two millisecond values as plain integers, and the
 * JSON, product and token text columns accept NULL.
 */
package zalbevik.android.gradehelper.data.disk.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import dao.SubscriptionDataSource
import kotlinx.coroutines.flow.Flow
import model.Subscription
import kotlin.reflect.KClass

class SubscriptionDao(__db: RoomDatabase) : SubscriptionDataSource {

    /**
     * The only database handle; every query, flow and transaction here is opened on it.
     */
    private val database: RoomDatabase = __db

    /**
     * Created once per DAO and reused; with OR REPLACE an incoming row whose primaryKey is already
     * stored replaces the old row.
     */
    private val insertAdapter: EntityInsertAdapter<Subscription> = object : EntityInsertAdapter<Subscription>() {
        override fun createQuery(): String =
            "INSERT OR REPLACE INTO `subscriptions` (`primaryKey`,`subscriptionStatusJson`,`isAlreadyOwned`,`isLocalPurchase`,`product`,`purchaseToken`,`isEntitlementActive`,`willRenew`,`activeUntilMillis`,`isGracePeriod`,`isAccountHold`,`isPaused`,`isAcknowledged`,`autoResumeTimeMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        // Bind indices run from 1 to 14 and must match the column order in createQuery exactly;
        // adding a column means updating the SQL, this method and both readers together.
        override fun bind(statement: SQLiteStatement, entity: Subscription) {
            statement.bindLong(1, entity.primaryKey.toLong())
            val subscriptionStatusJson = entity.subscriptionStatusJson
            // Null JSON is stored as SQL NULL so the readers can hand back null; product and
            // purchaseToken follow the same rule.
            if (subscriptionStatusJson == null) {
                statement.bindNull(2)
            } else {
                statement.bindText(2, subscriptionStatusJson)
            }
            statement.bindLong(3, if (entity.isAlreadyOwned) 1L else 0L)
            statement.bindLong(4, if (entity.isLocalPurchase) 1L else 0L)
            val product = entity.product
            if (product == null) {
                statement.bindNull(5)
            } else {
                statement.bindText(5, product)
            }
            val purchaseToken = entity.purchaseToken
            if (purchaseToken == null) {
                statement.bindNull(6)
            } else {
                statement.bindText(6, purchaseToken)
            }
            // Each flag becomes 1 or 0, so for example a subscription with willRenew false and
            // isPaused true binds 0 at index 8 and 1 at index 12.
            statement.bindLong(7, if (entity.isEntitlementActive) 1L else 0L)
            statement.bindLong(8, if (entity.willRenew) 1L else 0L)
            // The millisecond value is written unchanged as a 64-bit integer, with no null case
            // because the property is passed straight to bindLong, which takes a non-null Long.
            statement.bindLong(9, entity.activeUntilMillis)
            statement.bindLong(10, if (entity.isGracePeriod) 1L else 0L)
            statement.bindLong(11, if (entity.isAccountHold) 1L else 0L)
            statement.bindLong(12, if (entity.isPaused) 1L else 0L)
            statement.bindLong(13, if (entity.isAcknowledged) 1L else 0L)
            // autoResumeTimeMillis is stored the same raw way in the last placeholder.
            statement.bindLong(14, entity.autoResumeTimeMillis)
        }
    }

    companion object {
        // This DAO needs no type converters.
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }

    /**
     * Loads every subscription row once and returns them as a list, which is empty when the table
     * is.
     */
    override suspend fun getAllSubscriptions(): List<Subscription> {
        val sql = "SELECT * FROM subscriptions"
        // A read-only connection with no transaction suffices for this single SELECT.
        return performSuspending(database, true, false) { connection ->
            val statement = connection.prepare(sql)
            try {
                // Indices are resolved by name once before the loop, since SELECT * gives no
                // positions the code controls; a renamed or missing column throws here.
                val primaryKeyIndex = getColumnIndexOrThrow(statement, "primaryKey")
                val subscriptionStatusJsonIndex = getColumnIndexOrThrow(statement, "subscriptionStatusJson")
                val isAlreadyOwnedIndex = getColumnIndexOrThrow(statement, "isAlreadyOwned")
                val isLocalPurchaseIndex = getColumnIndexOrThrow(statement, "isLocalPurchase")
                val productIndex = getColumnIndexOrThrow(statement, "product")
                val purchaseTokenIndex = getColumnIndexOrThrow(statement, "purchaseToken")
                val isEntitlementActiveIndex = getColumnIndexOrThrow(statement, "isEntitlementActive")
                val willRenewIndex = getColumnIndexOrThrow(statement, "willRenew")
                val activeUntilMillisIndex = getColumnIndexOrThrow(statement, "activeUntilMillis")
                val isGracePeriodIndex = getColumnIndexOrThrow(statement, "isGracePeriod")
                val isAccountHoldIndex = getColumnIndexOrThrow(statement, "isAccountHold")
                val isPausedIndex = getColumnIndexOrThrow(statement, "isPaused")
                val isAcknowledgedIndex = getColumnIndexOrThrow(statement, "isAcknowledged")
                val autoResumeTimeMillisIndex = getColumnIndexOrThrow(statement, "autoResumeTimeMillis")
                val result = ArrayList<Subscription>()
                // Each step advances one row until none remain; the values are decoded into locals
                // and then passed positionally to the Subscription constructor in the same order
                // as the column list.
                while (statement.step()) {
                    val primaryKey = statement.getLong(primaryKeyIndex).toInt()
                    // NULL in the JSON column comes back as null instead of being read as text.
                    val subscriptionStatusJson =
                        if (statement.isNull(subscriptionStatusJsonIndex)) null else statement.getText(subscriptionStatusJsonIndex)
                    val isAlreadyOwned = statement.getLong(isAlreadyOwnedIndex).toInt() != 0
                    val isLocalPurchase = statement.getLong(isLocalPurchaseIndex).toInt() != 0
                    val product = if (statement.isNull(productIndex)) null else statement.getText(productIndex)
                    val purchaseToken = if (statement.isNull(purchaseTokenIndex)) null else statement.getText(purchaseTokenIndex)
                    // Any stored value other than 0 decodes as true, matching the 1 that bind
                    // writes.
                    val isEntitlementActive = statement.getLong(isEntitlementActiveIndex).toInt() != 0
                    val willRenew = statement.getLong(willRenewIndex).toInt() != 0
                    // Millisecond values are taken as Long without narrowing, unlike primaryKey,
                    // which is converted to Int.
                    val activeUntilMillis = statement.getLong(activeUntilMillisIndex)
                    val isGracePeriod = statement.getLong(isGracePeriodIndex).toInt() != 0
                    val isAccountHold = statement.getLong(isAccountHoldIndex).toInt() != 0
                    val isPaused = statement.getLong(isPausedIndex).toInt() != 0
                    val isAcknowledged = statement.getLong(isAcknowledgedIndex).toInt() != 0
                    val autoResumeTimeMillis = statement.getLong(autoResumeTimeMillisIndex)
                    result.add(
                        Subscription(
                            primaryKey,
                            subscriptionStatusJson,
                            isAlreadyOwned,
                            isLocalPurchase,
                            product,
                            purchaseToken,
                            isEntitlementActive,
                            willRenew,
                            activeUntilMillis,
                            isGracePeriod,
                            isAccountHold,
                            isPaused,
                            isAcknowledged,
                            autoResumeTimeMillis
                        )
                    )
                }
                result
            } finally {
                // Closed in finally so the statement is freed even when a column lookup or
                // constructor call throws.
                statement.close()
            }
        }
    }

    /**
     * Removes every row of the table; an already empty table is left unchanged.
     */
    override suspend fun deleteAll() {
        val sql = "DELETE FROM subscriptions"
        // Uses a writer connection inside a transaction; the single step runs the DELETE and its
        // return value is not needed.
        return performSuspending(database, false, true) { connection ->
            val statement = connection.prepare(sql)
            try {
                statement.step()
            } finally {
                statement.close()
            }
        }
    }

    /**
     * Writes each Subscription through the shared adapter within one transaction, so rows with
     * existing keys are replaced; an empty list writes nothing.
     */
    override suspend fun insert(purchaseList: List<Subscription>) {
        return performSuspending(database, false, true) { connection ->
            insertAdapter.insert(connection, purchaseList)
        }
    }

    // Runs the interface's default implementation inside one transaction.
    override suspend fun replaceAll(subscriptionList: List<Subscription>) {
        // If the default implementation throws, everything it had written during this call is
        // rolled back with the transaction.
        return performInTransactionSuspending(database) {
            super@SubscriptionDao.replaceAll(subscriptionList)
        }
    }

    /**
     * Returns a Flow of the whole table that emits a fresh list when collected and again whenever
     * Room reports a change to subscriptions.
     */
    override fun observeSubscriptions(): Flow<List<Subscription>> {
        val sql = "SELECT * FROM subscriptions"
        // Passing the table name is what ties re-querying to writes on subscriptions; the query
        // itself runs outside a transaction.
        return createFlow(database, false, arrayOf("subscriptions")) { connection ->
            val statement = connection.prepare(sql)
            try {
                val primaryKeyIndex = getColumnIndexOrThrow(statement, "primaryKey")
                val subscriptionStatusJsonIndex = getColumnIndexOrThrow(statement, "subscriptionStatusJson")
                val isAlreadyOwnedIndex = getColumnIndexOrThrow(statement, "isAlreadyOwned")
                val isLocalPurchaseIndex = getColumnIndexOrThrow(statement, "isLocalPurchase")
                val productIndex = getColumnIndexOrThrow(statement, "product")
                val purchaseTokenIndex = getColumnIndexOrThrow(statement, "purchaseToken")
                val isEntitlementActiveIndex = getColumnIndexOrThrow(statement, "isEntitlementActive")
                val willRenewIndex = getColumnIndexOrThrow(statement, "willRenew")
                val activeUntilMillisIndex = getColumnIndexOrThrow(statement, "activeUntilMillis")
                val isGracePeriodIndex = getColumnIndexOrThrow(statement, "isGracePeriod")
                val isAccountHoldIndex = getColumnIndexOrThrow(statement, "isAccountHold")
                val isPausedIndex = getColumnIndexOrThrow(statement, "isPaused")
                val isAcknowledgedIndex = getColumnIndexOrThrow(statement, "isAcknowledged")
                val autoResumeTimeMillisIndex = getColumnIndexOrThrow(statement, "autoResumeTimeMillis")
                val result = ArrayList<Subscription>()
                // Decoding here mirrors getAllSubscriptions line for line, so a change to either
                // reader or to bind must be copied to the others.
                while (statement.step()) {
                    val primaryKey = statement.getLong(primaryKeyIndex).toInt()
                    val subscriptionStatusJson =
                        if (statement.isNull(subscriptionStatusJsonIndex)) null else statement.getText(subscriptionStatusJsonIndex)
                    val isAlreadyOwned = statement.getLong(isAlreadyOwnedIndex).toInt() != 0
                    val isLocalPurchase = statement.getLong(isLocalPurchaseIndex).toInt() != 0
                    val product = if (statement.isNull(productIndex)) null else statement.getText(productIndex)
                    val purchaseToken = if (statement.isNull(purchaseTokenIndex)) null else statement.getText(purchaseTokenIndex)
                    val isEntitlementActive = statement.getLong(isEntitlementActiveIndex).toInt() != 0
                    val willRenew = statement.getLong(willRenewIndex).toInt() != 0
                    val activeUntilMillis = statement.getLong(activeUntilMillisIndex)
                    val isGracePeriod = statement.getLong(isGracePeriodIndex).toInt() != 0
                    val isAccountHold = statement.getLong(isAccountHoldIndex).toInt() != 0
                    val isPaused = statement.getLong(isPausedIndex).toInt() != 0
                    val isAcknowledged = statement.getLong(isAcknowledgedIndex).toInt() != 0
                    val autoResumeTimeMillis = statement.getLong(autoResumeTimeMillisIndex)
                    result.add(
                        Subscription(
                            primaryKey,
                            subscriptionStatusJson,
                            isAlreadyOwned,
                            isLocalPurchase,
                            product,
                            purchaseToken,
                            isEntitlementActive,
                            willRenew,
                            activeUntilMillis,
                            isGracePeriod,
                            isAccountHold,
                            isPaused,
                            isAcknowledged,
                            autoResumeTimeMillis
                        )
                    )
                }
                result
            } finally {
                statement.close()
            }
        }
    }

}
