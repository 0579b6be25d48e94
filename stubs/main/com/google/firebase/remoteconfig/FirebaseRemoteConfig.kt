// Stands in for Firebase remote config (firebase-config): values come from this machine's system properties "remoteconfig.<key>".
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig internal constructor() {
    private val active = HashMap<String, String>()

    /**
     * Reads every "remoteconfig.<key>" system property and makes it the active value of <key>.
     * Fails, keeping the active values, when none is set.
     */
    fun fetchAndActivate(): Task<Boolean> {
        val fetched = System.getProperties().stringPropertyNames()
            .filter { it.startsWith(PREFIX) }
            .associate { it.removePrefix(PREFIX) to System.getProperty(it) }
        if (fetched.isEmpty()) {
            return Tasks.forException(IllegalStateException("No remote config values set ($PREFIX<key>)"))
        }
        synchronized(active) {
            val changed = fetched != active
            active.clear()
            active.putAll(fetched)
            return Tasks.forResult(changed)
        }
    }

    /** The active value of [key]; an unknown key reads as "". */
    fun getValue(key: String): FirebaseRemoteConfigValue {
        synchronized(active) {
            return FirebaseRemoteConfigValue(active[key] ?: "")
        }
    }

    companion object {
        const val PREFIX = "remoteconfig."
        internal val instance = FirebaseRemoteConfig()
    }
}

class FirebaseRemoteConfigValue internal constructor(private val value: String) {
    fun asString(): String = value
}
