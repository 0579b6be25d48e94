package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.HiddenApps;

import java.util.List;

/**
 * Hidden apps, one row per package name (hidden_apps). getWithLimit returns the rows of one
 * policy type. All methods block the caller.
 */
public interface HiddenAppsDao {

    List<HiddenApps> getAll();

    HiddenApps getByPackageName(String packageName);

    List<HiddenApps> getWithLimit(int policyType);

    void insert(HiddenApps hiddenApps);

    void deleteByPackageName(String packageName);

    void deleteAll();
}
