package result

/**
 * Posted when the Knox licence has been activated, so enrollment can go on.
 */
class EnterpriseLicenseActivatedEvent
