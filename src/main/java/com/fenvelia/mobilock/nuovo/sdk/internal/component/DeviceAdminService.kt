/*
 * Runs throttled background housekeeping each time the system creates this device-admin service:
 * onCreate hands runHousekeeping to an RxJava io thread, which compares a stored timestamp with
 * the two-hour interval. When enough time has passed and the SDK is authenticated, it stamps the
 * new time, refreshes the push token, updates enrollment and requests self-granted permissions.
 * The preference key that holds the timestamp lives in the companion and can be swapped at
 * runtime.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.component

import app.policy.DeviceAuthToken
import app.checkin.DeviceStateManager
import app.checkin.NuovoController
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class DeviceAdminService : android.app.admin.DeviceAdminService() {
    companion object {
        /**
         * This is the SecurePreferences entry for the last housekeeping time. Pointing it at a key
         * that was never written makes the next run read 0 and restart the two-hour wait.
         */
        private var lastHousekeepKey = "last_housekeep_time"
        fun getLastHousekeepKey(): String = lastHousekeepKey
        fun setLastHousekeepKey(value: String) {
            lastHousekeepKey = value
        }

        private fun runHousekeeping(service: DeviceAdminService) {
            try {
                var lastTime = SecurePreferences.getLong(lastHousekeepKey, 0L)
                // A missing timestamp is seeded with now, so the first housekeeping waits a full
                // interval rather than running at once. Just after seeding, the difference is
                // about 0, not over 7,200,000.
                if (lastTime == 0L) {
                    lastTime = System.currentTimeMillis()
                    SecurePreferences.putValue(lastHousekeepKey, lastTime)
                }

                // Example: a last run three hours ago gives 10,800,000 ms, which is above
                // 7,200,000, so the work runs; a last run one hour ago is skipped.
                if (DeviceAuthToken.hasToken() && (System.currentTimeMillis() - lastTime > service.housekeepIntervalMs)) {
                    AppLogger.i("DASERVICE: Service connected, and time for periodic check")
                    // The timestamp is stored before the work, so an exception later in this block
                    // still counts as a run and waits another interval.
                    SecurePreferences.putValue(lastHousekeepKey, System.currentTimeMillis())
                    DeviceStateManager.initPushToken()
                    NuovoController.updateEnrollment(false)
                    // This check only logs; the permission request below runs either way.
                    if (!PermissionUtils.isPermissionGranted(PermissionUtils.Permission.READ_PHONE_STATE.manifestName)) {
                        AppLogger.i("DASERVICE : Found that READ_PHONE_STATE permission not granted in DeviceAdminService, granting all permissions")
                    }
                    // This is fire-and-forget: the empty observer ignores both the success and the
                    // error result.
                    DevicePolicyController.grantSelfPermissionAsync().subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribe(object : SingleObserver<Any> {
                                override fun onSubscribe(d: Disposable) {
                                }

                                override fun onSuccess(t: Any) {
                                }

                                override fun onError(e: Throwable) {
                                }
                            })
                }
            } catch (e: Exception) {
                // Any exception ends this run with a log entry and does not reach the Single
                // started in onCreate.
                AppLogger.i("DASERVICE Exception %s", e)
            }
        }
    }

    private val housekeepIntervalMs: Long = 7200000L // 2h in milliseconds

    override fun onCreate() {
        super.onCreate()

        // Run housekeeping on background thread
        Single.fromCallable {
            // The outer instance is passed in so the companion function can read the private
            // interval.
            runHousekeeping(this@DeviceAdminService)
        }
            .subscribeOn(Schedulers.io())
                .subscribe(NoOpSingleObserver())
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    // Observer that ignores all callbacks
    private class NoOpSingleObserver : SingleObserver<Any> {
        override fun onSubscribe(d: Disposable) {}
        override fun onSuccess(t: Any) {}
        override fun onError(e: Throwable) {}
    }
}
