package app.result

/**
 * Posted once the server confirms the check-in.
 */
class ConfirmCheckinSuccessEvent
