/*
 * Decides how a permission request is met: it is already granted, it is granted silently through
 * the active device policy, or the user is asked through PermissionHelperActivity.
 * requestPermission looks only at the first permission of a PermissionHostBase and then wraps the
 * host in a PermissionCallbackAdapter for processPendingRequest, which checks the whole list. The
 * singleton keeps one pending requester in permissionCallback, which is set just before the
 * activity starts and cleared by the activity when it ends. PermissionHelperActivity.isInProgress
 * stops a second request from starting the activity again.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.permissions

import android.content.pm.PackageManager
import app.permission.MultiplePermissionsResponse
import app.permission.PermissionGrantedResponse
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils
import io.reactivex.rxjava3.core.Completable

class PermissionManager private constructor() {

    /**
     * PermissionHelperActivity reads this to fetch and answer the request, and only this class
     * assigns it.
     */
    var permissionCallback: PermissionRequester? = null
        private set

    companion object {
        private var instance: PermissionManager? = null

        /**
         * Creates the instance lazily and checks again inside the lock, so concurrent first calls
         * share one object.
         */
        fun getInstance(): PermissionManager? {

            if (instance == null) {
                synchronized(PermissionManager::class.java) {
                    if (instance == null) {
                        instance = PermissionManager()
                    }
                }
            }
            return instance
        }
    }

    fun isPolicyAllowed(): Boolean {
        // False when no policy is active.
        return DevicePolicyController.getActivePolicy()?.isEnabled == true
    }

    fun clearPermissionCallback() {
        permissionCallback = null
    }

    fun requestPermission(callBackListener: PermissionHostBase) {
        /*
         * Nothing to request when the request carries no permissions
         */
        if (callBackListener.createRequest().permissions.isEmpty()) {
            AppLogger.warn("Returning : permission not available in permission request")
            return
        }

        // Only the first permission decides this branch; when it is granted, the listener is told
        // so without the other permissions being checked.
        val isPermissionGranted =
            PermissionUtils.isPermissionGranted(callBackListener.createRequest().permissions[0])

        if (isPermissionGranted) {
            /**
             * No need to call request permission as permission already granted
             */
            callBackListener.handleGranted(
                PermissionGrantedResponse
                    .ofPermission(callBackListener.createRequest().permissions[0])
            )
        } else if (isPolicyAllowed()) {

            // After the policy grant the permission is checked again, and if it is still not
            // granted the request falls through to the user flow.
            val packageName = Nuovo.INSTANCE.context().packageName
            grantPermissionByPolicy(packageName, callBackListener.createRequest().permissions[0])
            if (PermissionUtils.isPermissionGranted(callBackListener.createRequest().permissions[0]
                )) {
                AppLogger
                    .warn("Permissions - " + callBackListener.createRequest().permissions[0]
                        + " Auto Granted")
                callBackListener.handleGranted(
                    PermissionGrantedResponse
                        .ofPermission(callBackListener.createRequest().permissions[0])
                )
            } else {
                processPendingRequest(PermissionCallbackAdapter(callBackListener))
            }

        } else {
            processPendingRequest(PermissionCallbackAdapter(callBackListener))
        }
    }

    /**
     * Entry point for any requester; it returns without a callback when the request is null or has
     * no permissions.
     */
    fun processPendingRequest(callBackListener: PermissionRequester) {

        if (callBackListener.request() == null) {
            AppLogger.warn("Returning : getting permission request null")
            return
        }

        if (callBackListener.request()!!.permissions.isEmpty()) {
            AppLogger.warn("Returning : permission not available in permission request")
            return
        }

        val permissionList = callBackListener.request()!!.permissionList

        // When everything is already granted, the requester gets one granted response per
        // permission and no UI is shown.
        if (areAllGranted(permissionList)) {
            val multipleResponses = MultiplePermissionsResponse()
            permissionList.forEach { permission ->
                multipleResponses
                    .addGrantedResponse(
                        PermissionGrantedResponse
                            .ofPermission(permission)
                    )
            }
            callBackListener.attach(multipleResponses)
        } else if (isPolicyAllowed() && !DeviceUtils.isAtLeastQ()) {
            // This branch runs when the policy is enabled and isAtLeastQ() returns false, so the
            // policy grant is tried before any UI is shown.
            val packageName = Nuovo.INSTANCE.context().packageName
            // The policy is applied on this thread, so the check below sees its grants.
            Completable.complete().subscribe(ApplyPolicyTask(packageName))
            // Checked again after the policy has run; a partial grant still leads to the activity,
            // which asks for the whole list.
            if (areAllGranted(permissionList)) {
                val multipleResponses = MultiplePermissionsResponse()
                permissionList.forEach { permission ->
                    multipleResponses
                        .addGrantedResponse(
                            PermissionGrantedResponse
                                .ofPermission(permission)
                        )
                    // Logged once for each permission in the list, and each time with the full
                    // array.
                    AppLogger
                        .warn("Permissions - " + callBackListener.request()!!.permissions.contentToString() + " Auto Granted")
                }
                callBackListener.attach(multipleResponses)
            } else {
                // If the activity is already handling a request, this requester is dropped without
                // any callback.
                if (!PermissionHelperActivity.isInProgress()) {
                    permissionCallback = callBackListener
                    PermissionHelperActivity.start(Nuovo.INSTANCE.context())
                }
            }
        } else {
            if (!PermissionHelperActivity.isInProgress()) {
                permissionCallback = callBackListener
                PermissionHelperActivity.start(Nuovo.INSTANCE.context())
            }
        }
    }

    /**
     * Grants a runtime permission to the given package through the
     * active device policy when that policy is enabled
     */
    fun grantPermissionByPolicy(pkg: String, permission: String) {
        if (DevicePolicyController.getActivePolicy()?.isEnabled == true) {
            DevicePolicyController.getActivePolicy()?.grantPermission(pkg, permission)
        }
    }

    /**
     * all() is true for an empty collection and stops at the first permission that is not granted.
     */
    private fun areAllGranted(permissions: Collection<String>): Boolean {
        return permissions.all { permission ->
            PermissionUtils.checkSelfPermission(Nuovo.INSTANCE.context(), permission) ==
                PackageManager.PERMISSION_GRANTED
        }
    }
}
