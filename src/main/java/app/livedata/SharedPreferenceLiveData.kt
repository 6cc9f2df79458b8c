/*
 * Mirrors one SharedPreferences key as LiveData and watches it only while observed; subclasses
 * supply readValue for the value type.
 */
package app.livedata

import android.content.SharedPreferences
import androidx.lifecycle.LiveData

abstract class SharedPreferenceLiveData<T>(val prefs: SharedPreferences, private val key: String, private val defaultValue: T) : LiveData<T>() {

    /**
     * Kept in a field because SharedPreferences holds listeners weakly; changes to other keys are
     * ignored.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, aKey ->
        if (aKey == key) {
            value = readValue(aKey, defaultValue)
        }
    }

    override fun onActive() {
        super.onActive()
        // Reading before registering picks up changes made while the LiveData was inactive.
        value = readValue(key, defaultValue)
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun onInactive() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        super.onInactive()
    }

    abstract fun readValue(key: String, defaultValue: T): T
}
