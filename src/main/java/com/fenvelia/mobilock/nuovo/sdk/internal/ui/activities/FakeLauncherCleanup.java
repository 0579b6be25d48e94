/*
 * An ActionObserver holding the FakeLauncher it was built with. When runAction is called, it logs
 * and passes that launcher to FakeLauncher.launchDefaultLauncher. The package-private constructor
 * limits creation to this package.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities;

import app.core.ActionObserver;
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger;

/**
 * Finishes up the FakeLauncher once housekeeping is done.
 * */

public final class FakeLauncherCleanup extends ActionObserver {
    final FakeLauncher launcher;

    FakeLauncherCleanup(FakeLauncher fakeLauncher) {
        this.launcher = fakeLauncher;
    }

    @Override
    public void runAction() {
        AppLogger.INSTANCE.log("do finishing work from FakeLauncher after housekeep");
        FakeLauncher.launchDefaultLauncher(launcher);
    }
}
