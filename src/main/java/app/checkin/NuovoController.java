/*
 * A single enum constant runs enrollment upkeep. Its constructor logs and tries to start push
 * listening with the SDK context, ignoring any exception. The static updateEnrollment then
 * schedules a check-in, checks the push token, or only logs.
 */
package app.checkin;

import android.text.TextUtils;

import com.fenvelia.mobilock.nuovo.sdk.Nuovo;
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences;
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger;
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils;

public enum NuovoController {
  INSTANCE;

  NuovoController() {
    AppLogger.INSTANCE.log("Initializing Nuovo Controller");
    try {
      DeviceUtils.INSTANCE.startPushyListening(Nuovo.Companion.instance().context());
    } catch (Exception e) {
    }
  }

  /** Checks in when an enrollment config is stored but the device is not enrolled yet */
  public static void updateEnrollment(boolean allowCheckIn) {
    boolean authenticated = Nuovo.Companion.instance().isEnrolledInternal$app_fullsdkRelease();
    SecurePreferences pref = SecurePreferences.INSTANCE;
    // True when enrollment_code or enrollment_token is non-empty; both null or empty give false.
    boolean hasEnrollmentConfig =
        !(TextUtils.isEmpty(pref.getString("enrollment_code"))
            && TextUtils.isEmpty(pref.getString("enrollment_token")));

    // An enrolled device takes the second branch whatever allowCheckIn is. With config present,
    // not enrolled and allowCheckIn false, no branch runs.
    if (hasEnrollmentConfig && !authenticated && allowCheckIn) {
      AppLogger.INSTANCE.log(
          "NuovoController - Not Authenticated, but config available, checking in");
      CheckInHandler.INSTANCE.scheduleCheckIn();
    } else if (authenticated) {
      AppLogger.INSTANCE.log("NuovoController - Authenticated, initializing");
      DeviceStateManager.INSTANCE.checkPushToken();
    } else if (!hasEnrollmentConfig) {
      AppLogger.INSTANCE.log("NuovoController - No Configuration Available");
    }
  }
}
