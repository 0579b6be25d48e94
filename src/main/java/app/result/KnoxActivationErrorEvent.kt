package app.result

/**
 * Posted when the Knox licence could not be activated.
 */
class KnoxActivationErrorEvent
