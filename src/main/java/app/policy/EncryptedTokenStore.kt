/*
 * Stores strings in SecurePreferences and reads them back from there on each get and after each
 * put; a null key throws NullPointerException from the !! operator.
 */
package app.policy

import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences

class EncryptedTokenStore : KeyValueStore {
    @Volatile
    private var cachedToken: String? = null

    override fun getString(key: String?): String? {
        cachedToken = SecurePreferences.getString(key!!)
        return cachedToken
    }

    override fun putString(key: String?, value: String?) {
        SecurePreferences.putValue(key, value)
        cachedToken = SecurePreferences.getString(key!!)
    }
}
