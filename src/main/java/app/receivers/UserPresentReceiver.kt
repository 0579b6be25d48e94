/*
 * When ACTION_USER_PRESENT arrives on a device-owner provider, loads SyncSettings from the SDK
 * database on an IO thread. If the device holds an auth token and the settings say it is locked,
 * it calls NuovoController.updateEnrollment(false). Errors from the query and from the update are
 * discarded. Nothing runs for other actions or when this is not a device-owner provider.
 */
package app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import app.checkin.NuovoController

class UserPresentReceiver : BroadcastReceiver() {
    companion object UserPresentFilters {
        fun createFilter(): IntentFilter {
            val userPresentReceiverFilter = IntentFilter()
            userPresentReceiverFilter.addAction(Intent.ACTION_USER_PRESENT)
            return userPresentReceiverFilter
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // A null or empty action ends the call before any policy check.
        if (TextUtils.isEmpty(action)) return

        if (Intent.ACTION_USER_PRESENT == action && DevicePolicyController.isDeviceOwnerProvider()) {
            try {
                // The !! makes a missing database throw, which the surrounding catch discards, so
                // the broadcast is ignored.
                val db = Nuovo.instance().database()!!
                db.syncSettingsDao().getSettings()
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe(object : SingleObserver<SyncSettings> {
                            override fun onSubscribe(d: Disposable) {}
                            override fun onSuccess(syncSettings: SyncSettings) {
                                // The token is checked when the query result arrives, not when the
                                // broadcast came in.
                                if (DeviceAuthToken.hasToken()) {
                                    try {
                                        if (syncSettings.isLocked) {
                                            AppLogger.logger.c("Received ACTION_USER_PRESENT action going to houseKeep")
                                            NuovoController.updateEnrollment(false)
                                        }
                                    } catch (e: Exception) {
                                    }
                                }
                            }

                            override fun onError(e: Throwable) {}
                        })
            } catch (e: Exception) {

            }
        }
    }
}
