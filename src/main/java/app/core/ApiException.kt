package app.core

/**
 * Thrown by the API interceptor when a request cannot be sent, e.g. with no connection.
 */
class ApiException(message: String?) : RuntimeException(message)
