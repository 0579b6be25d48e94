package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockAnalytics;

import java.util.List;

/**
 * Operations on phase_lock_analytics rows; PhaseLockAnalyticsDaoImpl implements them with Room.
 * All of them block the caller.
 */
public interface PhaseLockAnalyticsDao {

    void insert(PhaseLockAnalytics phaseLockAnalytic);

    void deleteById(long id);

    List<PhaseLockAnalytics> getAll();

    PhaseLockAnalytics getByUniqueId(String phaseUniqueId);

    PhaseLockAnalytics getLastByUniqueId(String phaseUniqueId);

    PhaseLockAnalytics getLastItem();

    void deleteAll();
}
