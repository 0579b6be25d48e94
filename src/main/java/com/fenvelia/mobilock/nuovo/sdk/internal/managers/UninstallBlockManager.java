package com.fenvelia.mobilock.nuovo.sdk.internal.managers;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.BlockedUninstallPackages;
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

/**
 * Single-instance enum. It keeps the stored table of uninstall-blocked packages in step with
 * package suspension via DevicePolicyController.
 */
public enum UninstallBlockManager {
    INSTANCE;

    /**
     * Syncs the blocked packages stored in the database with the given list.
     *
     * If the package list is null or empty then all the blocked packages are unblocked and
     * removed from the database.
     *
     * Otherwise packages that are no longer in the list are unblocked and removed from the
     * database, and packages that are new in the list are saved to the database.
     *
     * @param packageNameList List of packages to block from being uninstalled.
     */
    public final void syncBlockedPackages(List<String> packageNameList) {
        // If there are no packages to block, we have to clear the table of all its existing
        // entries.
        if (packageNameList == null || packageNameList.isEmpty()) {
            // Packages are unsuspended before the rows are deleted, because after deleteAll
            // nothing records which packages to unsuspend.
            List<String> allBlockedPackages =
                    BlockedUninstallPackages.Companion.allAsStringList();

            if (allBlockedPackages != null && !allBlockedPackages.isEmpty()) {
                DevicePolicyController.INSTANCE.setAppControlRestrictedList(allBlockedPackages, false);
            }

            BlockedUninstallPackages.Companion.deleteAll();
            return;
        }

        List<String> allBlockedPackages =
                BlockedUninstallPackages.Companion.allAsStringList();


        // When nothing is stored yet, every listed package is only saved, not suspended;
        // applyBlockedPackages suspends from the stored rows. A duplicate in the list is passed to
        // save once per occurrence.
        if (allBlockedPackages.size() == 0) {
            for (String packageName : packageNameList) {
                BlockedUninstallPackages blockedUninstallPackage =
                        new BlockedUninstallPackages(packageName);
                BlockedUninstallPackages.Companion.save(blockedUninstallPackage);
            }
        } else {
            // Despite its name, this set holds the wanted packages, and both sets drop duplicates.
            // Example: stored {a, b}, wanted {b, c}: a is unsuspended and deleted, c is saved, b
            // is left alone.
            HashSet<String> packageListToRemove = new HashSet<>(packageNameList);
            HashSet<String> allBlockedPackagesHashSet = new HashSet<>(allBlockedPackages);

            // This contains the elements that are present in allBlockedPackagesHashSet but not
            // in packageListToRemove i.e. elements of allBlockedPackages - packageListToRemove
            Set<String> packagesToRemove = SetsKt.emptySet();
            // If subtract throws, packagesToRemove stays empty and nothing is unsuspended or
            // deleted.
            try {
                packagesToRemove = CollectionsKt.subtract(allBlockedPackagesHashSet, packageListToRemove);
            } catch (Exception ignored) {}

            // Suspension is lifted before the rows are deleted, in the same order as the clear-all
            // path.
            if (packagesToRemove.size() > 0) {
                // Unblock the package names directly, then delete them from the database.
                DevicePolicyController.INSTANCE.setAppControlRestrictedList(new ArrayList<String>(packagesToRemove), false);

                for (String packageName : packagesToRemove) {
                    BlockedUninstallPackages.Companion.deleteByPackageName(packageName);
                }
            }

            // This contains the elements that are present in packageListToRemove but not in
            // allBlockedPackagesHashSet i.e. elements of packageListToRemove - allBlockedPackages
            Set<String> packagesToAdd = SetsKt.emptySet();
            // If subtract throws, packagesToAdd stays empty and nothing is saved.
            try {
                packagesToAdd = CollectionsKt.subtract(packageListToRemove, allBlockedPackagesHashSet);
            } catch (Exception ignored) {}

            if (packagesToAdd.size() > 0) {
                for (String packageName : packagesToAdd) {
                    BlockedUninstallPackages blockedUninstallPackage = new
                            BlockedUninstallPackages(packageName);
                    BlockedUninstallPackages.Companion.save(blockedUninstallPackage);
                }
            }
        }
    }

    /**
     * One call suspends (true) or unsuspends (false) every stored package. A null list does
     * nothing.
     */
    public final void applyBlockedPackages(boolean lockState) {
        List<String> allBlockedPackages = BlockedUninstallPackages.Companion.allAsStringList();
        if (allBlockedPackages != null) {
            DevicePolicyController.INSTANCE.setAppControlRestrictedList(allBlockedPackages, lockState);
        }
    }


}
