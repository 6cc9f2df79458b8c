/*
 * Finds the per-user directories that Realm sync keeps under the app's files directory, logging
 * failures and returning null or an empty list instead of throwing.
 */
package app.planner.storage

import android.content.Context
import android.util.Log
import java.io.File

private const val REALM_APP_DIR = "your-realm-app-id"

private fun getAppDirectory(context: Context): File? {
    return try {
        File(File(context.filesDir, "mongodb-realm"), REALM_APP_DIR)
    } catch (e: Exception) {
        Log.e("RealmUtils", "Could not obtain Realm app directory", e)
        null
    }
}

/**
 * listFiles returns null when the app directory is missing, which becomes an empty list, and the
 * server-utility folder is excluded from the result.
 */
fun listUserDirectories(context: Context): List<File> {
    return try {
        getAppDirectory(context)
            ?.listFiles()
            ?.filter { it.isDirectory && it.name != "server-utility" }
            ?: emptyList()
    } catch (e: Exception) {
        Log.e("RealmUtils", "Could not obtain Realm user directories", e)
        emptyList()
    }
}
