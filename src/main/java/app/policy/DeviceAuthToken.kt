/*
 * Reads and writes one token under a fixed key through an EncryptedTokenStore; hasToken counts a
 * null or empty stored value as no token.
 */
package app.policy

import android.text.TextUtils

/**
 * Secure-storage-backed access to the device-auth-token.
 */
object DeviceAuthToken {
    private val store: KeyValueStore = EncryptedTokenStore()

    fun setToken(token: String?) = store.putString(TOKEN_KEY, token)

    fun getToken(): String? = store.getString(TOKEN_KEY)

    fun hasToken(): Boolean = !TextUtils.isEmpty(store.getString(TOKEN_KEY))

    const val TOKEN_KEY = "device-auth-token"
}
