package com.fenvelia.mobilock.nuovo.sdk.internal.utils

import android.Manifest
import app.permission.MultiplePermissionsResponse
import app.permission.PermissionDeniedResponse
import app.permission.PermissionGrantedResponse
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import testsupport.AppTestRunner

@RunWith(AppTestRunner::class)
class PermissionUtilsTest {

    @Test
    fun aPermanentlyDeniedFineLocationIsRememberedUntilItIsGranted() {
        fun stored() = SecurePreferences.getBoolean("location_permission_denied_permanently")

        PermissionUtils.handlePermissionResponse(MultiplePermissionsResponse().apply {
            addDeniedResponse(PermissionDeniedResponse.ofPermission(Manifest.permission.ACCESS_FINE_LOCATION, true))
        })
        assertTrue(stored())

        PermissionUtils.handlePermissionResponse(MultiplePermissionsResponse().apply {
            addGrantedResponse(PermissionGrantedResponse.ofPermission(Manifest.permission.ACCESS_FINE_LOCATION))
        })
        assertFalse(stored())
    }
}
