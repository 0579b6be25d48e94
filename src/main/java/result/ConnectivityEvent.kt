package result

/**
 * Posted (sticky) when the connection state seen by the API calls changes.
 */
class ConnectivityEvent
