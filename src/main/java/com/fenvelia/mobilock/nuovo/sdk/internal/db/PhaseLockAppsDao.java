/*
 * Declares the operations on stored phase lock apps: insert, list all or up to a limit, filter by
 * phase, look up by package name, and delete one or all.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockApps;

import java.util.List;

public interface PhaseLockAppsDao {

    void insertApp(PhaseLockApps phaseLockApp);

    List<PhaseLockApps> getAllApps();

    void deleteAllApps();

    void deleteAppById(long id);

    List<PhaseLockApps> getAppsWithLimit(int limit);

    List<PhaseLockApps> getAppsByPhase(int phase);

    PhaseLockApps getAppByPackageName(String packageName);
}
