package com.fenvelia.mobilock.nuovo.sdk.internal.push

import android.content.Context
import androidx.work.Data
import androidx.work.WorkManager
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceInfoRequest
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceMetrics
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.PushRegistrationWork
import me.pushy.sdk.Pushy
import retrofit2.Response
import rx.Observable
import rx.schedulers.Schedulers

/**
 * Registers this device for pushes and sends its token to the server; a synced token is kept in
 * SecurePreferences under the name of its PushType.
 */
class PushRegManager(private val context: Context) {

    /** Gets the push token and hands it to PushRegistrationWork, which syncs it. */
    fun updateToken() {
        Observable.fromCallable { Pushy.register(context) }
            .subscribeOn(Schedulers.io())
            .subscribe({ token ->
                val input = Data.Builder()
                    .putString("registration_id", token)
                    .putString(PushRegistrationWork.getWorkNameKey(), PushRegistrationWork.getPushyAction())
                    .build()
                WorkManager.getInstance(context).enqueue(PushRegistrationWork.createRequest(TAG, input))
            }, { AppLogger.error(it, "Push registration failed") })
    }

    fun clearAndUpdateToken() {
        SecurePreferences.putValue(PushRegistrar.PushType.PUSHY.name, null)
        SecurePreferences.putValue(PushRegistrar.PushType.FCM.name, null)
        updateToken()
    }

    /** Sends the token with the device info; a successful answer stores it. */
    fun syncPushToken(pushToken: PushRegistrar.PushToken): Observable<Response<*>> {
        return Observable.fromCallable {
            val info = DeviceMetrics.collect(context)
            info.setPushyRegId(pushToken.token)
            val response: Response<*> = Nuovo.instance().api().updateDeviceInfo(DeviceInfoRequest(info)).execute()
            if (response.isSuccessful && pushToken.type != null) {
                SecurePreferences.putValue(pushToken.type.name, pushToken.token)
            }
            response
        }
    }

    companion object {
        private const val TAG = "com.fenvelia.nuovo.PushRegistrationWork"
    }
}
