package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.BlockedUninstallPackages;

import java.util.List;

/**
 * Packages whose uninstall is blocked (blocked_uninstall_packages). All methods block the caller.
 */
public interface BlockedUninstallPackagesDao {

    List<BlockedUninstallPackages> getAll();

    BlockedUninstallPackages findByPackage(String packageName);

    void insert(BlockedUninstallPackages packages);

    void delete(BlockedUninstallPackages packages);

    void deleteAll();
}
