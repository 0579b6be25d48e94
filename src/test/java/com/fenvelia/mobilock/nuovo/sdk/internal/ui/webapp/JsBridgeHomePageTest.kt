package com.fenvelia.mobilock.nuovo.sdk.internal.ui.webapp

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DeviceOwner
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.AppTestRunner

/** The web app's `nuovo` bridge: the home page's app launch and phone call. */
@RunWith(AppTestRunner::class)
class JsBridgeHomePageTest {

    private val context = RuntimeEnvironment.getApplication()
    private val dpm = context.getSystemService(DevicePolicyManager::class.java)
    private val admin get() = AdminHelper.getAdminComponent()

    private fun bridge() = shadowOf(WebAppEngine(context)).getJavascriptInterface("nuovo") as WebAppJsInterface

    @Before
    fun makeDeviceOwner() = DeviceOwner.make()

    @Test
    fun launchingAnAppAllowsItInLockTaskAndStartsIt() {
        val pkg = "com.example.bank"
        val packages = shadowOf(context.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
        val activity = ComponentName(pkg, "$pkg.Main")
        packages.addActivityIfNotPresent(activity)
        packages.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        dpm.setPackagesSuspended(admin, arrayOf(pkg), true)
        val nuovo = bridge()

        assertTrue(nuovo.isAppAvailableToLaunch(pkg))
        nuovo.launchAppWithPackage(pkg)

        assertTrue(dpm.getLockTaskPackages(admin).contains(pkg))
        assertFalse(dpm.isPackageSuspended(admin, pkg))
        assertEquals(activity, shadowOf(context).nextStartedActivity.component)
    }

    @Test
    fun dialPhoneCallsTheTrimmedNumber() {
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CALL, Uri.parse("tel:5551234")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.dialer"; name = "Call" } })

        bridge().dialPhone("  5551234 ")

        val call = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:5551234", call.dataString)
    }
}
