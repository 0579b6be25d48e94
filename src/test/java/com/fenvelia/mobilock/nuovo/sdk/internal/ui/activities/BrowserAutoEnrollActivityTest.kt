package com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.TestDevice
import mx.dranevio.mx.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.AppTestRunner

/** Browser auto-enrollment: a link opened in a browser starts the activity with its extras. */
@RunWith(AppTestRunner::class)
class BrowserAutoEnrollActivityTest {

    @Test
    fun browserLinkHandsItsEnrollmentCodeToTheLauncher() {
        TestDevice.ready()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val link = Intent().setClassName(app.packageName, BrowserAutoEnrollActivity::class.java.name)
            .putExtra("auto_enrollment_code", "CODE-9")
        // The browser is another app: it can start only an exported activity
        assertTrue(app.packageManager.getActivityInfo(link.component!!, 0).exported)

        Robolectric.buildActivity(BrowserAutoEnrollActivity::class.java, link).setup()
        shadowOf(Looper.getMainLooper()).idle()

        val launcher = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        assertEquals("CODE-9", launcher.getStringExtra("auto_enrollment_code"))
    }
}
