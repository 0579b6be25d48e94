package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLorAnalytics;

/**
 * Analytics rows of the lock schedule (lock_schedule_analytics). All methods block the caller;
 * the lookups return null when no row matches.
 */
public interface ValtaLorAnalyticsDao {

    void insert(ValtaLorAnalytics analytics);

    ValtaLorAnalytics getLastItemById(String scheduleId);

    ValtaLorAnalytics getByUniqueIdAndStatus(String scheduleId, int status);

    ValtaLorAnalytics getLastItem();

    void deleteAll();
}
