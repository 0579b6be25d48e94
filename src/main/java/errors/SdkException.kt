package errors

/**
 * Base of the errors the SDK throws at its host.
 */
open class SdkException(message: String?) : RuntimeException(message)
