package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PingManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import testsupport.AppTestRunner

/**
 * The ping chain's schedule rules (NuovoPingWorker / PingManager) in WorkManager.
 */
@RunWith(AppTestRunner::class)
class NuovoPingWorkerTest {

    @Test
    fun cancelPingStopsTheScheduledNextPing() {
        TestDevice.ready()
        NuovoPingWorker.scheduleNextPing()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled().state)

        PingManager.cancelPing()

        TestDevice.waitFor("scheduled ping cancelled") { scheduled().state == WorkInfo.State.CANCELLED }
    }

    private fun scheduled(): WorkInfo =
        WorkManager.getInstance().getWorkInfosForUniqueWork(NuovoPingWorker.SCHEDULE_TAG).get().last()
}
