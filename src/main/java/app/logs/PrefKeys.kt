/*
 * Holds the shared-preferences key under which PrefsIvStore keeps the IV.
 */
package app.logs

object PrefKeys {
    var ivKeyName: String = "key_iv"
}
