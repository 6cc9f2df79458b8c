/*
 * Exposes one boolean SharedPreferences key as LiveData; the base class does the reading and
 * listening, and a missing key yields defValue.
 */
package app.livedata

import android.content.SharedPreferences

class BooleanPreference constructor(sharedPrefs: SharedPreferences, key: String, defValue: Boolean) :
        SharedPreferenceLiveData<Boolean>(sharedPrefs, key, defValue) {

    override
    fun readValue(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }
}
