package app.receivers

import android.app.AlarmManager
import android.content.Intent
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.alarms.ValtaLorAlarm
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLor
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.TestDevice
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.AppTestRunner

/** The receivers the SDK registers at init, doing their work when their broadcast arrives. */
@RunWith(AppTestRunner::class)
class ReceiversTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun started() = TestDevice.ready()

    @Test
    fun timeZoneChangeIsRememberedForAnEnrolledDeviceWithASchedule() {
        DeviceAuthToken.setToken("token-1")
        ValtaLor.save(ValtaLor().apply { mName = "monthly" })

        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "America/Mexico_City"))

        TestDevice.waitFor("the new time zone") { SecurePreferences.getString("selected_time_zone_id", null) == "America/Mexico_City" }
    }

    @Test
    fun screenOnOnALockDateOfAnUnlockedDeviceSetsTheScheduleAlarm() {
        SyncSettings.save(SyncSettings().apply { mDeviceState = SyncSettings.UNLOCK_DEVICE })
        ValtaLor.save(ValtaLor().apply { mFirstLockDateInMillis = System.currentTimeMillis() })

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        TestDevice.waitFor("the schedule alarm") {
            alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == ValtaLorAlarm.ACTION }
        }
    }
}
