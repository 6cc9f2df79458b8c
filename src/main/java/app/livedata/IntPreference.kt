/*
 * Exposes one int SharedPreferences key as LiveData; the base class does the reading and
 * listening, and a missing key yields defValue.
 */
package app.livedata

import android.content.SharedPreferences

class IntPreference constructor(sharedPrefs: SharedPreferences, key: String, defValue: Int) :
        SharedPreferenceLiveData<Int>(sharedPrefs, key, defValue) {

    override
    fun readValue(key: String, defaultValue: Int): Int {
        return prefs.getInt(key, defaultValue)
    }
}
