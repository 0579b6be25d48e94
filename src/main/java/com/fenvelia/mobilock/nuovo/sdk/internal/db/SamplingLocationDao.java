/*
 * Declares insert, delete-by-flag and query-by-flag operations for SamplingLocation rows, where
 * the flag is the calculations status.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import java.util.List;

public interface SamplingLocationDao {
    void insert(SamplingLocation samplingLocation);

    void deleteByStatus(boolean hasCalculations);

    List<SamplingLocation> getLocationsByStatus(boolean hasCalculations);
}
