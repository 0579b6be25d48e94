package app.result

/**
 * Posted (sticky) to show the offline page.
 */
class OfflinePageEvent
