/*
 * Helper screen that shows the system permission dialog for the requester held by
 * PermissionManager and gives the result back to it. Each start or new intent runs
 * startPermissionFlow, which reads the request and then either answers at once when nothing is
 * denied or calls requestPermissions. onRequestPermissionsResult builds a
 * MultiplePermissionsResponse and attaches it to the requester, and after a denial it may show a
 * retry or explanation dialog. The static requestInProgress flag blocks overlapping requests, and
 * resetAndFinish clears that flag and the requester before finishing after a delay.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.permissions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import app.core.ActionObserver
import app.core.CompletableSchedulers
import app.permission.MultiplePermissionsResponse
import app.permission.PermissionDeniedResponse
import app.permission.PermissionGrantedResponse
import app.permission.PermissionRequest
import app.result.BooleanResult
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.LockTaskActivity
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.TimeUnit

open class PermissionHelperActivity : LockTaskActivity() {

    /**
     * The request being handled; RetryRequestCallback also reads it to ask again after the retry
     * dialog.
     */
    internal var permissionRequest: PermissionRequest? = null

    companion object {
        /**
         * Shared by all instances and read by PermissionManager through isInProgress, so it is
         * reset on every exit path: result, resetAndFinish, onStop and onDestroy.
         */
        private var requestInProgress: Boolean = false

        fun start(context: Context) {
            val intent = Intent(context, PermissionHelperActivity::class.java)
            // NEW_TASK lets start() work with a non-Activity context, such as the one
            // PermissionManager passes in.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        fun isInProgress(): Boolean = requestInProgress

        fun setInProgress(inProgress: Boolean) {
            requestInProgress = inProgress
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped on recreation so a restored activity does not send a second request;
        // onSaveInstanceState always writes a value, so the bundle is non-null after a restore.
        if (savedInstanceState == null) {
            startPermissionFlow()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        startPermissionFlow()
    }

    private fun startPermissionFlow() {
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // The guard is needed because onNewIntent can run the flow again on an instance that is
        // already registered, and EventBus throws on a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        //If there is no permission callback for a reason available then return
        //back from the application
        if (PermissionManager.getInstance()!!.permissionCallback == null ||
            requestInProgress
        ) {
            AppLogger.warn("Not having required conditions so retrun !")
            resetAndFinish()
            return
        }

        permissionRequest = PermissionManager.getInstance()!!.permissionCallback?.request()
        // An empty permissions array passes this check; checkAndRequestPermissions then delivers
        // an empty granted response.
        if (permissionRequest == null || permissionRequest!!.permissions == null) {
            AppLogger.warn("Permission callback listener or permission getting null")
            resetAndFinish()
            return
        }

        checkAndRequestPermissions(permissionRequest!!)
    }

    internal fun checkAndRequestPermissions(request: PermissionRequest) {
        val permissions = request.permissions
        // True when at least one permission is still denied: [CAMERA granted, LOCATION denied]
        // gives true and starts the system request.
        val permissionGranted = permissions
            .map { permission -> ActivityCompat.checkSelfPermission(this, permission) }
            .any { result -> result == PackageManager.PERMISSION_DENIED }
        if (permissionGranted) {
            if (!requestInProgress) {
                updateOrientation(true, false)
                SecurePreferences.setPermissions(true, *permissions)
                ActivityCompat.requestPermissions(this, request.permissions, 1111)
                requestInProgress = true
            }
        } else {
            // Already granted so we can give back the result
            val permissionsResponse = MultiplePermissionsResponse()
            request.permissions.forEach { permission ->
                permissionsResponse.addGrantedResponse(
                    PermissionGrantedResponse.ofPermission(permission)
                )
            }
            deliverResult(permissionsResponse)
        }
    }

    /**
     * Returns true as soon as any permission gets false from shouldShowRequestPermissionRationale,
     * and returns false for an empty list.
     */
    private fun shouldShowRationale(vararg permissions: String): Boolean {
        permissions.forEach { permission ->
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true
            }
        }
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Cleared first so that a retry from the dialog below can pass the requestInProgress check
        // and call requestPermissions again.
        requestInProgress = false

        val permissionsResponse = MultiplePermissionsResponse()

        // grantResults matches permissions by index, and a result other than granted or denied
        // adds nothing; if the request was interrupted, both arrays are empty and an empty
        // response is delivered as a success.
        permissions.forEachIndexed { i, permission ->
            val result = grantResults[i]
            if (result == PackageManager.PERMISSION_GRANTED) {
                permissionsResponse.addGrantedResponse(
                    PermissionGrantedResponse
                        .ofPermission(permission)
                )
            } else if (result == PackageManager.PERMISSION_DENIED) {
                permissionsResponse.addDeniedResponse(
                    PermissionDeniedResponse.ofPermission(
                        permission,
                        shouldShowRationale(permission)
                    )
                )
            }
        }

        // On any denial the requester gets the response first, then the activity offers a retry,
        // shows an explanation, or finishes.
        if (!permissionsResponse.isDeniedResponsesEmpty) {
            if (PermissionManager.getInstance()?.permissionCallback != null) {
                PermissionManager.getInstance()?.permissionCallback?.attach(
                    permissionsResponse
                )
                val deniedResponses = permissionsResponse.deniedResponses
                val permissionList = permissions.clone()
                // The retry dialog needs the request to allow it and at least one permission that
                // returns false from shouldShowRequestPermissionRationale; confirming it runs
                // checkAndRequestPermissions again.
                if (permissionRequest?.shouldDisplayDenyMsg == true &&
                    deniedResponses.isNotEmpty() && shouldShowRationale(*permissionList)
                ) {
                    PermissionUtils.showRationaleDialog(
                        this@PermissionHelperActivity,
                        permissionRequest!!.afterDenyMsgId,
                        true,
                        RetryRequestCallback(this)
                    )
                } else if (permissionRequest?.shouldDisplayPermanentDenyMsg == true &&
                    deniedResponses.isNotEmpty() && shouldShowRationale(*permissionList)
                ) {
                    // This branch uses the same rationale test as the one above, so it runs only
                    // when shouldDisplayDenyMsg is not true; it schedules no finish itself.
                    if (PermissionUtils.arePermissionsGranted(false, *permissionList)) {
                        PermissionUtils.showDefaultRationaleDialog(
                            this@PermissionHelperActivity,
                            permissionRequest!!.afterPermanentDenyMsgId, true
                        )
                    }
                } else {
                    resetAndFinish()
                }
            } else {
                resetAndFinish()
            }
        } else {
            deliverResult(permissionsResponse)
        }
    }

    private fun deliverResult(multiplePermissionsResponse: MultiplePermissionsResponse) {
        if (PermissionManager.getInstance()?.permissionCallback != null) {
            PermissionManager.getInstance()?.permissionCallback?.attach(
                multiplePermissionsResponse
            )
        }
        resetAndFinish()
    }

    private fun dismissPermissionDialog() {
        updateOrientation(false, true)
    }

    /**
     * Common exit point: it clears the shared flag, calls updateOrientation(false, true), drops
     * the requester in PermissionManager and schedules the finish.
     */
    private fun resetAndFinish() {
        requestInProgress = false
        dismissPermissionDialog()
        PermissionManager.getInstance()?.clearPermissionCallback()
        scheduleFinishActivity()
    }

    private fun scheduleFinishActivity() {
        // Finishing waits orientationDelay milliseconds on the main thread, after the orientation
        // reset in dismissPermissionDialog.
        CompletableSchedulers.delayOnMainThread(
            orientationDelay.toLong(),
            TimeUnit.MILLISECONDS,
            object : ActionObserver() {
                override fun runAction() {
                    // finishAndRemoveTask also removes the task from recents, and it runs only on
                    // API levels above LOLLIPOP.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        finish()
                        finishAndRemoveTask()
                    } else {
                        finish()
                    }
                }
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        requestInProgress = false
        dismissPermissionDialog()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("saved_instance", true)
    }

    /**
     * Any BooleanResult posted on the default EventBus ends the flow, whatever its value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppExit(exitEvent: BooleanResult) {
        resetAndFinish()
    }

    /**
     * Once the screen is no longer visible it is finished, but the requester in PermissionManager
     * is neither answered nor cleared here.
     */
    override fun onStop() {
        super.onStop()
        requestInProgress = false
        dismissPermissionDialog()
        scheduleFinishActivity()
    }

}
