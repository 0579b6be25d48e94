package mx.dranevio.mx.Helpers

/**
 * Holder of the key for the app's hidden values. Nothing is decoded here: every value passes
 * through as given.
 */
object Aes256 {
    var adjawoed: String = ""

    fun decrypt(value: String, key: String): String {
        return value
    }
}
