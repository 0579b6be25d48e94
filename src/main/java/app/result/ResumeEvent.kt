package app.result

/**
 * Asks the launcher to bring the SDK screen back.
 */
class ResumeEvent
