package app.result

/**
 * Posted (sticky) each time the SDK home screen resumes.
 */
class HomeScreenResumedEvent
