/*
 * Stores the log cipher's IV as a Base64 string in the default shared preferences. loadIv returns
 * null for a missing or empty value. saveIv writes synchronously with commit and returns whether
 * the write succeeded.
 */
package app.logs

import android.content.Context
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Base64

object PrefsIvStore {
    fun loadIv(context: Context): ByteArray? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val encodedIv = prefs.getString(PrefKeys.ivKeyName, null)

        return if (!TextUtils.isEmpty(encodedIv)) {
            Base64.decode(encodedIv, Base64.DEFAULT)
        } else {
            null
        }
    }

    fun saveIv(context: Context, iv: ByteArray?): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.edit()
            .putString(PrefKeys.ivKeyName, Base64.encodeToString(iv, Base64.DEFAULT))
            .commit()
    }
}
