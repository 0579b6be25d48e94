package app.build

import errors.SdkException

/**
 * Thrown when a helper is used before init.
 */
class SdkNotInitialisedException(message: String?) : SdkException(message)
