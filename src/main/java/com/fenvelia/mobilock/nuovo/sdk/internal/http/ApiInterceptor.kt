/*
 * Adds authentication and device headers to each outgoing OkHttp request, can redirect it to the
 * host stored in the app config, and reacts to certain response headers. prepareRequest and
 * processResponse override hooks of HttpLogLevelHolder, and intercept wraps the parent's
 * intercept. Each request's outcome is reported to ConnectivityMonitor, whose disconnected state
 * also stops later requests before they are built. The auth token is shared through
 * DeviceAuthToken: requests read it, and responses can fill it in while it is still empty.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.http

import android.text.TextUtils
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PendingPushManager
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.ConnectivityMonitor
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import java.io.IOException
import app.core.ApiException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class ApiInterceptor : HttpLogLevelHolder {
    companion object {
        private val connectivityMonitor = ConnectivityMonitor
    }

    constructor() : super()

    constructor(logger: HttpLogLevelHolder.Logger) : super(logger)

    /**
     * Fails fast with ApiException while the monitor reports no connection, then copies the
     * original request with the standard headers added.
     */
    override fun prepareRequest(original: Request): Request {
        if (connectivityMonitor.isDisconnected) {
            AppLogger.info("No Internet connection")
            throw ApiException("No internet connection")
        }
        val requestBuilder = original.newBuilder()
            .header("Accept", "application/json")
        requestBuilder.addHeader("Authorization", "Token " + DeviceAuthToken.getToken())
        // The non-null assertion throws NullPointerException if no Android ID is available.
        requestBuilder.addHeader("X-Device-Secure-ID", DeviceUtils.getAndroidId()!!)
        requestBuilder.method(original.method, original.body)
        val nuDatabase = Nuovo.instance().database()!!
        val appConfigFlowable = nuDatabase.appConfigDao().getAppConfig()
        // Blocks the calling thread until the stored app config is read.
        val appConfig = appConfigFlowable.blockingGet()
        if (appConfig != null) {
            try {
                // Redirect the request to the configured host when it differs
                if (!TextUtils.equals(original.url.host, appConfig.host)) {
                    AppLogger.warn("****REPLACING THE URL****")
                    val hasTrailingSlash = appConfig.baseURL().endsWith("/")
                    val hasLeadingSlash = original.url.encodedPath.startsWith("/")
                    requestBuilder.url(
                        appConfig.baseURL() +
                                (if (hasTrailingSlash.not() && hasLeadingSlash.not()) "/" else "") +
                                (if (hasTrailingSlash && hasLeadingSlash) original.url.encodedPath.substring(1) else original.url.encodedPath)
                    )
                }
            } catch (e: Exception) {
                // If the rewrite fails, the request keeps its original URL.
                AppLogger.warn("Exception in replacing the URLs %s", e)
            }
        }
        return requestBuilder.build()
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Success is recorded only after the parent returns, and an IOException is counted as a
        // failure before being rethrown.
        return try {
            val response = super.intercept(chain)
            connectivityMonitor.onRequestSuccess()
            response
        } catch (ioException: IOException) {
            connectivityMonitor.onRequestFailure()
            throw ioException
        }
    }

    override fun processResponse(response: Response): Response {
        val headers = response.headers
        val pendingJobCount = headers.values("X-Pending-Job-Count")
        if (pendingJobCount.size > 0) {
            AppLogger.info("X-Pending-Job-Count : " + pendingJobCount[0])
            // Only the first header value is read, and a non-numeric value makes parseInt throw
            // NumberFormatException.
            if (Integer.parseInt(pendingJobCount[0]) > 0) {
                AppLogger.warn("X-Pending-Job-Count : Found %s pending jobs going to pull them", pendingJobCount[0])
                PendingPushManager.INSTANCE.fetchPendingPushes()
            }
        }
        val deviceAuthToken = DeviceAuthToken
        // A token from the "Token" response header is stored only when none is set yet, so this
        // never replaces an existing token.
        if (TextUtils.isEmpty(deviceAuthToken.getToken())) {
            val headerToken = headers["Token"]
            if (!TextUtils.isEmpty(headerToken)) {
                AppLogger.warn("Setting Auth Token from headers")
                deviceAuthToken.setToken(headerToken)
            }
        }
        return response
    }
}
