package com.fenvelia.mobilock.nuovo.sdk.internal

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.PersistableBundle
import android.util.Base64
import com.google.gson.Gson

/**
 * The SDK's private key/value store. [init] must run before any other member is used.
 */
object SecurePreferences {
    private const val PREFS_NAME = "nuovo_secure_prefs"
    private const val KEY_ENROLLMENT_INTENT = "enrollment_intent"
    private const val KEY_LOG_SECRET = "log_secret"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** Stores a Boolean, Int, Long, Float, String or ByteArray; null removes the key. */
    fun putValue(key: String?, value: Any?) {
        val editor = prefs.edit()
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is ByteArray -> editor.putString(key, Base64.encodeToString(value, Base64.NO_WRAP))
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    @JvmOverloads
    fun getBoolean(key: String, defValue: Boolean = false): Boolean = prefs.getBoolean(key, defValue)

    @JvmOverloads
    fun getInt(key: String, defValue: Int = 0): Int = prefs.getInt(key, defValue)

    @JvmOverloads
    fun getLong(key: String, defValue: Long = 0L): Long = prefs.getLong(key, defValue)

    @JvmOverloads
    fun getString(key: String, defValue: String? = null): String? = prefs.getString(key, defValue)

    /** Non-null form, chosen when the default is non-null. */
    @JvmName("getStringOrDefault")
    fun getString(key: String, defValue: String): String = prefs.getString(key, defValue) ?: defValue

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    fun removeWithPrefix(prefix: String) {
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach { editor.remove(it) }
        editor.apply()
    }

    /** Key of the AES key that encrypts the log files. */
    var logSecret: ByteArray?
        get() = prefs.getString(KEY_LOG_SECRET, null)?.let { Base64.decode(it, Base64.NO_WRAP) }
        set(value) = putValue(KEY_LOG_SECRET, value)

    /** Milliseconds between location samples. */
    fun getLocationSamplingInterval(): Long = getLong("location_sampling_interval", 15 * 60 * 1000L)

    /** Ordinal into LocationPriority. */
    fun getLocationPriority(): Int = getInt("location_priority", 0)

    fun isForceGpsOn(): Boolean = getBoolean("force_gps_on", false)

    fun setLocationPermissionDeniedPermanently(denied: Boolean) {
        putValue("location_permission_denied_permanently", denied)
    }

    /** Marks each permission as asked (or not). */
    fun setPermissions(requested: Boolean, vararg permissions: String) {
        val editor = prefs.edit()
        permissions.forEach { editor.putBoolean("permission_requested_$it", requested) }
        editor.apply()
    }

    /** The intent is kept as its URI; its bundle extras go through [putBundle]. */
    fun setEnrollmentIntent(intent: Intent?) {
        putValue(KEY_ENROLLMENT_INTENT, intent?.toUri(Intent.URI_INTENT_SCHEME))
    }

    fun getEnrollmentIntent(): Intent? {
        val uri = getString(KEY_ENROLLMENT_INTENT, null) ?: return null
        return try {
            Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
        } catch (e: Exception) {
            null
        }
    }

    /** Stores each entry under "key/name"; a null bundle only clears the old entries. */
    fun putBundle(key: String, bundle: PersistableBundle?) {
        removeWithPrefix("$key/")
        if (bundle == null) {
            return
        }
        for (name in bundle.keySet()) {
            val value = bundle.get(name)
            if (value is PersistableBundle) {
                putBundle("$key/$name", value)
            } else if (value is Double || value?.javaClass?.isArray == true) {
                // Preferences hold no doubles or arrays: they are kept as their type and JSON in a
                // one-entry string set, a form that no other bundle value takes.
                prefs.edit().putStringSet("$key/$name", setOf(value!!.javaClass.name + "\n" + Gson().toJson(value))).apply()
            } else {
                putValue("$key/$name", value)
            }
        }
    }

    fun getBundle(key: String): PersistableBundle? {
        val prefix = "$key/"
        val entries = prefs.all.filterKeys { it.startsWith(prefix) }
        if (entries.isEmpty()) {
            return null
        }
        val bundle = PersistableBundle()
        for ((fullName, value) in entries) {
            val name = fullName.substring(prefix.length)
            if (name.contains('/')) {
                val child = name.substringBefore('/')
                if (!bundle.containsKey(child)) {
                    bundle.putPersistableBundle(child, getBundle(prefix + child))
                }
                continue
            }
            when (value) {
                is Boolean -> bundle.putBoolean(name, value)
                is Int -> bundle.putInt(name, value)
                is Long -> bundle.putLong(name, value)
                is Float -> bundle.putDouble(name, value.toDouble())
                is Set<*> -> {
                    val (type, json) = (value.single() as String).split("\n", limit = 2)
                    when (val item = Gson().fromJson(json, Class.forName(type))) {
                        is Double -> bundle.putDouble(name, item)
                        is IntArray -> bundle.putIntArray(name, item)
                        is LongArray -> bundle.putLongArray(name, item)
                        is DoubleArray -> bundle.putDoubleArray(name, item)
                        is BooleanArray -> bundle.putBooleanArray(name, item)
                        is Array<*> -> bundle.putStringArray(name, item.map { it as String? }.toTypedArray())
                    }
                }
                else -> bundle.putString(name, value?.toString())
            }
        }
        return bundle
    }
}
