package com.fenvelia.mobilock.nuovo.sdk.internal.db

import android.os.Bundle
import android.os.Looper
import androidx.room.EmptyResultSetException
import app.build.SdkNotInitialisedException
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.commands.MessageCommand
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceLocation
import com.fenvelia.mobilock.nuovo.sdk.internal.models.HiddenApps
import com.fenvelia.mobilock.nuovo.sdk.internal.models.Message
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoDownload
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.models.UsedCodes
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLor
import messages.MessageListViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.AppTestRunner

/** The SDK's stored data, through the models' own helpers on the database the started app opened. */
@RunWith(AppTestRunner::class)
class DataLayerTest {

    @Before
    fun waitForDatabase() {
        // init finishes on its own thread; the next test's start needs it done
        await { (runCatching { Nuovo.instance().isDeviceSupported() }.exceptionOrNull() !is SdkNotInitialisedException).takeIf { it } }
        await { Nuovo.instance().database() }
    }

    @Test
    fun settingsAreStoredAndASecondSaveReplacesTheOneRecord() {
        SyncSettings.save(SyncSettings().apply { mDeviceState = SyncSettings.UNLOCK_DEVICE })
        SyncSettings.save(SyncSettings().apply {
            mDeviceState = SyncSettings.LOCK_DEVICE
            mBlockMessage = "Pay now"
            mFrpIds = listOf("a@x", "b@x")
            mDisableSafeMode = true
        })

        val stored = SyncSettings.loadAsSingle().blockingGet()
        assertTrue(stored.isLocked)
        assertEquals("Pay now", stored.blockMessage)
        assertEquals(listOf("a@x", "b@x"), stored.getFRPIds()!!.toList())
        assertFalse(stored.allowSafeMode())
        assertEquals(1, Nuovo.instance().database()!!.query("SELECT * FROM settings", null).use { it.count })
    }

    @Test
    fun readingSettingsWhenNoneAreStoredGivesTheEmptyResult() {
        val error = SyncSettings.loadAsSingle().test().await().errors().single()
        assertTrue(error is EmptyResultSetException)
        assertNull(SyncSettings.getSettingsOnCallingThread())
    }

    @Test
    fun pushedMessagesAreStoredAndListedNewestFirst() {
        val app = RuntimeEnvironment.getApplication()
        MessageCommand().handleBundle(app, message("First", "3"), null)
        MessageCommand().handleBundle(app, message("Second", "4"), null)

        val live = MessageListViewModel(app).getMessages()!!
        var listed: List<Message>? = null
        live.observeForever { listed = it }
        val messages = await { shadowOf(Looper.getMainLooper()).idle(); listed?.takeIf { it.size == 2 } }

        assertEquals(listOf("Second", "First"), messages.map { it.content() })
        assertEquals(4L, messages[0].jobId)
        assertEquals("Ana", messages[0].senderName())
        assertNull(messages[0].seenAt())
    }

    @Test
    fun lockScheduleIsStoredAndASecondSaveReplacesIt() {
        ValtaLor.save(ValtaLor().apply { mName = "old"; mLockDate = 5 })
        ValtaLor.save(ValtaLor().apply {
            mName = "monthly"
            mLockTime = "09:30"
            mLockDates = listOf("10", "25")
            mLockEvenOnline = true
            mNextLockDateInMillis = 1_700_000_000_000L
        })

        val schedule = ValtaLor.load().blockingGet().get()!!
        assertEquals("monthly", schedule.name)
        assertEquals("09:30", schedule.lockTime)
        assertEquals(listOf("10", "25"), schedule.lockDates)
        assertTrue(schedule.isLockEvenOnline)
        assertEquals(1_700_000_000_000L, schedule.nextLockDateInMillis())
        assertEquals(1, Nuovo.instance().database()!!.query("SELECT * FROM lock_schedule", null).use { it.count })
    }

    @Test
    fun aStoredUnlockCodeCountsAsUsedAndAnotherDoesNot() {
        UsedCodes.save("481516")

        assertTrue(UsedCodes.isCodeUsed("481516"))
        assertFalse(UsedCodes.isCodeUsed("234200"))
    }

    @Test
    fun hiddenAppsAreReadBackByPolicyType() {
        HiddenApps.saveHiddenApp(HiddenApps("com.agent.hidden", 1))
        HiddenApps.saveHiddenApp(HiddenApps("com.byod.hidden", 2))

        assertEquals(listOf("com.agent.hidden"), HiddenApps.getAllHiddenAppsByType(1).map { it.packageName })
        assertEquals(2, HiddenApps.allHiddenApps().size)
    }

    @Test
    fun aDownloadMarkedProcessedIsSavedOverItsOwnRecordAndDeleted() {
        NuovoDownload.save(NuovoDownload().apply {
            uniqueId = 77
            type = NuovoDownload.Type.NUOVO_UPDATE
            packageName = "com.shop.app"
            filePath = "/data/app.apk"
        })

        val download = NuovoDownload.findByPackage("com.shop.app")!!
        download.isProcessed = true
        NuovoDownload.save(download)

        assertTrue(NuovoDownload.findByDownloadId(77)!!.isProcessed)
        assertEquals(1, NuovoDownload.getAllAppStoreExcluding(arrayListOf("com.other"))!!.size)
        assertTrue(NuovoDownload.getAllAppStoreExcluding(arrayListOf("com.shop.app"))!!.isEmpty())
        NuovoDownload.delete(download)
        assertNull(NuovoDownload.findByPackage("com.shop.app"))
    }

    @Test
    fun syncedLocationsLeaveTheUnsentCountAndAreDeleted() {
        repeat(3) { DeviceLocation.saveLocations(DeviceLocation(19.4 + it, -99.1, null, true, 5f)) }

        DeviceLocation.updateStatus(DeviceLocation.getLatestFiftyLocations().take(2), true)

        assertEquals(1L, DeviceLocation.getFalseStatusCount())
        assertEquals(1, DeviceLocation.getLatestFiftyLocations().size)
        DeviceLocation.deleteSyncedLocations()
        assertEquals(1, DeviceLocation.getAllLocations().size)
        assertNotNull(DeviceLocation.getAllLocations().single().dateTime)
    }

    private fun message(body: String, jobId: String) = Bundle().apply {
        putString("job_id", jobId)
        putString("message", """{"body": "$body", "sent_at": "2024-05-01", "sender": {"id": "s1", "name": "ana"}}""")
    }

    private fun <T> await(probe: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
