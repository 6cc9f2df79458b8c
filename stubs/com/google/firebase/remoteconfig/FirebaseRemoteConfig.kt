// Stand-in for com.google.firebase.remoteconfig (Firebase Remote Config), which is not served here and
// needs Google's servers. Values come from the in-app defaults, overlaid by the active template.
// With no server, publish() stands in for one: it hands the client a new template, as a
// real-time update does; update listeners hear which keys changed, and activate() makes the
// fetched template active.
package com.google.firebase.remoteconfig

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseException
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseRemoteConfig private constructor() {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val listeners = CopyOnWriteArrayList<ConfigUpdateListener>()
    @Volatile
    private var defaults: Map<String, String> = emptyMap()
    @Volatile
    private var fetched: Map<String, String>? = null
    @Volatile
    private var active: Map<String, String> = emptyMap()

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults = defaults.mapValues { it.value.toString() }
        return Tasks.forResult(null)
    }

    fun getValue(key: String): FirebaseRemoteConfigValue =
        FirebaseRemoteConfigValue(active[key] ?: defaults[key])

    /** Makes the fetched template active; true when there was one to activate. */
    fun activate(): Task<Boolean> {
        val template = fetched ?: return Tasks.forResult(false)
        active = template
        fetched = null
        return Tasks.forResult(true)
    }

    fun addOnConfigUpdateListener(listener: ConfigUpdateListener): ConfigUpdateListenerRegistration {
        listeners += listener
        return ConfigUpdateListenerRegistration { listeners -= listener }
    }

    /** The server side of the stand-in: a new template reaches the client and its listeners. */
    fun publish(template: Map<String, Any>) {
        val values = template.mapValues { it.value.toString() }
        val before = fetched ?: active
        val updatedKeys = (values.keys + before.keys).filterTo(HashSet()) { values[it] != before[it] }
        fetched = values
        if (updatedKeys.isEmpty()) return
        val update = ConfigUpdate(updatedKeys)
        listeners.forEach { listener -> mainHandler.post { listener.onUpdate(update) } }
    }

    companion object {
        private val sharedInstance by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = sharedInstance
    }
}

/** A value as Remote Config hands it out: a string, read as the type asked for. */
class FirebaseRemoteConfigValue internal constructor(private val value: String?) {
    fun asBoolean(): Boolean {
        val text = value ?: return false
        return when {
            TRUE.matches(text) -> true
            FALSE.matches(text) -> false
            else -> throw IllegalArgumentException("[Value: $text] cannot be converted to a boolean.")
        }
    }

    private companion object {
        val TRUE = Regex("^(1|true|t|yes|y|on)$", RegexOption.IGNORE_CASE)
        val FALSE = Regex("^(0|false|f|no|n|off|)$", RegexOption.IGNORE_CASE)
    }
}

class ConfigUpdate internal constructor(val updatedKeys: Set<String>)

fun interface ConfigUpdateListenerRegistration {
    fun remove()
}

interface ConfigUpdateListener {
    fun onUpdate(configUpdate: ConfigUpdate)
    fun onError(error: FirebaseRemoteConfigException)
}

class FirebaseRemoteConfigException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { UNKNOWN }
}

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.getInstance()
