package app.result

import app.policy.DeviceAuthToken
import com.google.gson.Gson
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.RestError
import retrofit2.adapter.rxjava.HttpException

open class ApiError(
    val cause: Throwable?,
    httpError: HttpException? = null
) {
    /**
     * A cause that is itself an HttpException wins; the httpError argument is used only when it is
     * not.
     */
    var httpError: HttpException? = if (cause is HttpException) {
        cause
    } else httpError

    /**
     * This must stay below the httpError declaration, because initializers run in order and the
     * 401 check reads the resolved value.
     */
    init {
        clearDataIfUnauthorized()
    }

    /**
     * Some Auth error might trigger and we can perform
     * certain other action here
     */
    private fun clearDataIfUnauthorized() {
        if (httpError?.response()?.code() == 401) {
            // On a 401 with no stored device token this only logs, since shouldClearData always
            // returns true here.
            if (shouldClearData() && !DeviceAuthToken.hasToken()) {
                AppLogger.logMessage("Attempting to clear data as received 401 as Abstract Error Event")
            }
        }
    }

    /**
     * Check whether app will be wiped or not at Unauthorized
     */
    fun shouldClearData(): Boolean {
        return true
    }

    fun getErrorMessage(): String? {
        if (httpError == null) {
            return null
        }

        try {
            val gson = Gson()
            // A body that cannot be read or parsed is logged below and falls through to the HTTP
            // status message.
            val restError = gson.fromJson(httpError?.response()?.errorBody()?.charStream(), RestError::class.java)

            //The gson json deserialisation can return a Null object, so we are handling it here
            if (restError != null) {
                return restError.errorMessage
            }
        } catch (e: Exception) {
            AppLogger.logException(e, "exp")
        }

        // This is the fallback when there is no usable body, for example a parsed body that came
        // back null.
        return httpError?.message()
    }

    fun hasHttpError(): Boolean {
        return httpError != null
    }

}
