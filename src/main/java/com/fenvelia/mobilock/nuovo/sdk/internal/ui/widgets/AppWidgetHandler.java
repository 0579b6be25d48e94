/*
 * Handles a widget action by checking whether a device auth token exists. With a token, it runs
 * recovery, queues the settings-sync and lock-screen workers, refreshes enrollment, shows a
 * fetching toast and returns true. Without one, it shows a clearing toast, starts the reset
 * handler and returns false.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.widgets;

import android.content.Context;
import android.widget.Toast;

import com.fenvelia.mobilock.nuovo.sdk.Nuovo;
import com.fenvelia.mobilock.nuovo.sdk.R;
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController;
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.LockScreenSettingsWorker;
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.SyncSettingsWorker;

import app.callbacks.ContextHandler;
import app.checkin.DeviceResetHandler;
import app.checkin.NuovoController;
import app.policy.DeviceAuthToken;

public final class AppWidgetHandler implements ContextHandler {

  @Override
  public boolean handle(Context context) {
    if (DeviceAuthToken.INSTANCE.hasToken()) {
      DevicePolicyController.INSTANCE.runRecovery(true);
      SyncSettingsWorker.Companion.enqueue();
      // Passing false means an unenrolled device with stored config does not schedule a check-in
      // from here, while an enrolled one still checks its push token.
      NuovoController.INSTANCE.updateEnrollment(false);
      LockScreenSettingsWorker.Companion.enqueue();

      Toast.makeText(Nuovo.Companion.getINSTANCE$app_fullsdkRelease().context(),
              Nuovo.Companion.getINSTANCE$app_fullsdkRelease().context().getString(R.string.txt_fetching_latest_policy), Toast.LENGTH_SHORT).show();

      return true;
    }

    Toast.makeText(Nuovo.Companion.getINSTANCE$app_fullsdkRelease().context(),
            Nuovo.Companion.getINSTANCE$app_fullsdkRelease().context().getString(R.string.txt_clearing_app_data), Toast.LENGTH_SHORT).show();

    // The toast is queued before this call, so it is shown whatever the reset handler then does.
    DeviceResetHandler.INSTANCE.handleDeathOrder();

    return false;
  }
}
