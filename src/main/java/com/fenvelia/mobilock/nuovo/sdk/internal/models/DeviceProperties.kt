/*
 * Persists a DeviceProperties record through the database DAO and exposes it either synchronously
 * or as an RxJava Single. pullPropertiesIfNotAvailable schedules DevicePropertiesWorker when no
 * record is stored. The companion's @Synchronized methods share the companion object's lock, while
 * clear takes no lock.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import com.google.gson.annotations.SerializedName
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.DevicePropertiesWorker
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class DeviceProperties {

    var id: Long = 0

    @get:JvmName("getUUID")
    @SerializedName(value = UUID)
    var uuid: String? = null

    @SerializedName(value = DEVICE_ID)
    var deviceId: Int = 0

    @SerializedName(value = META_DATA)
    var metaData: String? = null

    @SerializedName(value = CUSTOM_FIELDS)
    var customFields: String? = null

    companion object {

        const val ID = "id"
        /**
         * UUID, DEVICE_ID, META_DATA and CUSTOM_FIELDS are the JSON keys that Gson maps onto the
         * annotated fields.
         */
        const val UUID = "uuid"
        const val DEVICE_ID = "device_id"
        const val META_DATA = "meta_data"
        const val CUSTOM_FIELDS = "custom_fields"

        @Synchronized
        internal fun save(properties: DeviceProperties) {
            try {
                val currentData = Nuovo.instance().database()!!.devicePropertiesDao().get()
                if (currentData != null) {
                    properties.id = currentData.id
                }
                Nuovo.instance().database()!!.devicePropertiesDao().insert(properties)
            } catch (e: Exception) {
                AppLogger.warn("Exception while storing the DeviceProperties")
            }

        }

        fun clear() {
            try {
                Nuovo.instance().database()!!.devicePropertiesDao().delete()
            } catch (e: Exception) {
                AppLogger.warn("Exception while deleting the DeviceProperties")
            }

        }

        @Synchronized
        fun load(): Single<NuovoOptional<DeviceProperties>> {
            return Single.fromCallable {
                val deviceProperties = Nuovo.instance().database()!!.devicePropertiesDao().get()

                NuovoOptional(deviceProperties)
            }
        }

        @Synchronized
        fun loadOnSameThread(): DeviceProperties? {
            try {
                return Nuovo.instance().database()!!.devicePropertiesDao().get()
            } catch (e: Exception) {
                AppLogger.warn("Exception while loadOnSameThread the DeviceProperties")
            }

            return null
        }


        /**
         * Runs the lookup on the io scheduler and schedules the worker only when no row is stored.
         * Errors are dropped.
         */
        fun pullPropertiesIfNotAvailable() {
            load().subscribeOn(Schedulers.io()).subscribe(object : SingleObserver<NuovoOptional<DeviceProperties>> {

                override fun onSubscribe(d: Disposable) {}

                override fun onSuccess(deviceProperties: NuovoOptional<DeviceProperties>) {
                    if (deviceProperties.get() == null) {
                        DevicePropertiesWorker.schedule()
                    }
                }

                override fun onError(e: Throwable) {}
            })
        }
    }
}
