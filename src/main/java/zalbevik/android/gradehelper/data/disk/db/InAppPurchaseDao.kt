/*
 * Stores and reads Product rows in the in_app table through Room's connection API, implementing
 * InAppPurchaseDataSource. Writes go through one shared insert adapter whose statement binds the
 * seven columns in a fixed order. The one-shot read and the observed Flow map each result row back
 * into a Product in the same way. Deletes and inserts run on a writer connection inside a
 * transaction, and replaceAll wraps the interface's default behaviour in one outer transaction so
 * its steps commit or roll back together. Booleans are kept as 0 or 1 integers, and the two text
 * columns may be NULL.
 */
package zalbevik.android.gradehelper.data.disk.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import dao.InAppPurchaseDataSource
import kotlinx.coroutines.flow.Flow
import model.Product
import kotlin.reflect.KClass

class InAppPurchaseDao(__db: RoomDatabase) : InAppPurchaseDataSource {

    /**
     * All queries and transactions of this DAO go through this one database; the constructor
     * parameter is only copied here.
     */
    private val database: RoomDatabase = __db

    /**
     * Built once and reused for every insert call; OR REPLACE means a row whose primaryKey already
     * exists is overwritten instead of raising a constraint error.
     */
    private val insertAdapter: EntityInsertAdapter<Product> = object : EntityInsertAdapter<Product>() {
        override fun createQuery(): String =
            "INSERT OR REPLACE INTO `in_app` (`primaryKey`,`isAlreadyOwned`,`isLocalPurchase`,`product`,`purchaseToken`,`isRegisterable`,`isAcknowledged`) VALUES (?,?,?,?,?,?,?)"

        // Placeholder numbers are 1-based and must follow the column list in createQuery; for
        // example a Product with isAlreadyOwned true and isLocalPurchase false binds 1 at index 2
        // and 0 at index 3.
        override fun bind(statement: SQLiteStatement, entity: Product) {
            statement.bindLong(1, entity.primaryKey.toLong())
            statement.bindLong(2, if (entity.isAlreadyOwned) 1L else 0L)
            statement.bindLong(3, if (entity.isLocalPurchase) 1L else 0L)
            val product = entity.product
            // A null product is written as SQL NULL so the read side can return null again;
            // purchaseToken below is handled the same way.
            if (product == null) {
                statement.bindNull(4)
            } else {
                statement.bindText(4, product)
            }
            val purchaseToken = entity.purchaseToken
            if (purchaseToken == null) {
                statement.bindNull(5)
            } else {
                statement.bindText(5, purchaseToken)
            }
            statement.bindLong(6, if (entity.isRegisterable) 1L else 0L)
            statement.bindLong(7, if (entity.isAcknowledged) 1L else 0L)
        }
    }

    companion object {
        // This DAO needs no type converters.
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }

    /**
     * Returns every stored purchase in the order SQLite yields them, or an empty list when the
     * table has no rows.
     */
    override suspend fun getAllPurchases(): List<Product> {
        val sql = "SELECT * FROM in_app"
        // The flags ask Room for a read-only connection and no transaction for this single SELECT.
        return performSuspending(database, true, false) { connection ->
            val statement = connection.prepare(sql)
            try {
                // Columns are looked up by name because SELECT * does not fix their positions in
                // code; a missing column throws before any row is read.
                val primaryKeyIndex = getColumnIndexOrThrow(statement, "primaryKey")
                val isAlreadyOwnedIndex = getColumnIndexOrThrow(statement, "isAlreadyOwned")
                val isLocalPurchaseIndex = getColumnIndexOrThrow(statement, "isLocalPurchase")
                val productIndex = getColumnIndexOrThrow(statement, "product")
                val purchaseTokenIndex = getColumnIndexOrThrow(statement, "purchaseToken")
                val isRegisterableIndex = getColumnIndexOrThrow(statement, "isRegisterable")
                val isAcknowledgedIndex = getColumnIndexOrThrow(statement, "isAcknowledged")
                val result = ArrayList<Product>()
                while (statement.step()) {
                    val primaryKey = statement.getLong(primaryKeyIndex).toInt()
                    // Any nonzero stored value reads as true, so the 1 written by bind maps back
                    // to true and 0 to false.
                    val isAlreadyOwned = statement.getLong(isAlreadyOwnedIndex).toInt() != 0
                    val isLocalPurchase = statement.getLong(isLocalPurchaseIndex).toInt() != 0
                    // isNull is checked first so a NULL cell becomes null rather than being read
                    // as text.
                    val product = if (statement.isNull(productIndex)) null else statement.getText(productIndex)
                    val purchaseToken = if (statement.isNull(purchaseTokenIndex)) null else statement.getText(purchaseTokenIndex)
                    val isRegisterable = statement.getLong(isRegisterableIndex).toInt() != 0
                    val isAcknowledged = statement.getLong(isAcknowledgedIndex).toInt() != 0
                    result.add(
                        Product(
                            primaryKey,
                            isAlreadyOwned,
                            isLocalPurchase,
                            product,
                            purchaseToken,
                            isRegisterable,
                            isAcknowledged
                        )
                    )
                }
                result
            } finally {
                // Closed in finally so the prepared statement is released even when a lookup or
                // row mapping throws.
                statement.close()
            }
        }
    }

    override suspend fun deleteAll() {
        val sql = "DELETE FROM in_app"
        // Runs on a writer connection inside a transaction; step executes the DELETE once and its
        // result is ignored.
        return performSuspending(database, false, true) { connection ->
            val statement = connection.prepare(sql)
            try {
                statement.step()
            } finally {
                statement.close()
            }
        }
    }

    override suspend fun insert(purchaseList: List<Product>) {
        // Each Product in the list is bound and executed through the shared adapter in one write
        // transaction; an empty list writes nothing.
        return performSuspending(database, false, true) { connection ->
            insertAdapter.insert(connection, purchaseList)
        }
    }

    // Runs the interface's default implementation inside one transaction.
    override suspend fun replaceAll(purchaseList: List<Product>) {
        // An exception from the default implementation rolls back whatever it had already written
        // to the database.
        return performInTransactionSuspending(database) {
            super@InAppPurchaseDao.replaceAll(purchaseList)
        }
    }

    override fun observePurchases(): Flow<List<Product>> {
        val sql = "SELECT * FROM in_app"
        // The Flow re-runs the same query and emits a new list each time Room marks the in_app
        // table changed; it does not run inside a transaction.
        return createFlow(database, false, arrayOf("in_app")) { connection ->
            val statement = connection.prepare(sql)
            try {
                val primaryKeyIndex = getColumnIndexOrThrow(statement, "primaryKey")
                val isAlreadyOwnedIndex = getColumnIndexOrThrow(statement, "isAlreadyOwned")
                val isLocalPurchaseIndex = getColumnIndexOrThrow(statement, "isLocalPurchase")
                val productIndex = getColumnIndexOrThrow(statement, "product")
                val purchaseTokenIndex = getColumnIndexOrThrow(statement, "purchaseToken")
                val isRegisterableIndex = getColumnIndexOrThrow(statement, "isRegisterable")
                val isAcknowledgedIndex = getColumnIndexOrThrow(statement, "isAcknowledged")
                val result = ArrayList<Product>()
                while (statement.step()) {
                    val primaryKey = statement.getLong(primaryKeyIndex).toInt()
                    val isAlreadyOwned = statement.getLong(isAlreadyOwnedIndex).toInt() != 0
                    val isLocalPurchase = statement.getLong(isLocalPurchaseIndex).toInt() != 0
                    val product = if (statement.isNull(productIndex)) null else statement.getText(productIndex)
                    val purchaseToken = if (statement.isNull(purchaseTokenIndex)) null else statement.getText(purchaseTokenIndex)
                    val isRegisterable = statement.getLong(isRegisterableIndex).toInt() != 0
                    val isAcknowledged = statement.getLong(isAcknowledgedIndex).toInt() != 0
                    result.add(
                        Product(
                            primaryKey,
                            isAlreadyOwned,
                            isLocalPurchase,
                            product,
                            purchaseToken,
                            isRegisterable,
                            isAcknowledged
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
