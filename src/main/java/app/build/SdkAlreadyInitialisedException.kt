package app.build

import errors.SdkException

/**
 * Thrown when init is called a second time.
 */
class SdkAlreadyInitialisedException(message: String?) : SdkException(message)
