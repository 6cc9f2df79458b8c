/*
 * Exposes one string preference as LiveData; a missing key yields the non-null defValue.
 */
package app.livedata

import android.content.SharedPreferences

class StringPreference constructor(sharedPrefs: SharedPreferences, key: String, defValue: String) :
        SharedPreferenceLiveData<String>(sharedPrefs, key, defValue) {

    override
    fun readValue(key: String, defaultValue: String): String {
        return prefs.getString(key, defaultValue)!!
    }
}
