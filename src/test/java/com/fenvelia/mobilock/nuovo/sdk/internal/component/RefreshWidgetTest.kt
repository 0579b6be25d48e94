package com.fenvelia.mobilock.nuovo.sdk.internal.component

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testsupport.AppTestRunner
import testsupport.WithDeviceManagementServer

/** The home-screen refresh widget: a tap fetches the latest policy and the widget shows the outcome. */
@RunWith(AppTestRunner::class)
class RefreshWidgetTest : WithDeviceManagementServer() {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun tapSyncsSettingsAndReportsSuccessOnTheWidget() {
        TestDevice.ready()
        DeviceAuthToken.setToken("device-token")
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val id = widgets.createWidget(RefreshWidgetProvider::class.java, R.layout.refresh_mlp_layout)

        context.sendBroadcast(Intent(context, RefreshWidgetProvider::class.java).setAction(RefreshWidgetProvider.REFRESH_ACTION))

        TestDevice.waitFor("refresh reported") {
            ShadowToast.getTextOfLatestToast() == context.getString(R.string.device_refresh_success)
        }
        val view = widgets.getViewFor(id)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.refresh_icon).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.progress_bar).visibility)
    }
}
