package com.fenvelia.mobilock.nuovo.sdk.internal.http

import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Interceptor base: subclasses rewrite the outgoing request in [prepareRequest] and read the
 * answer in [processResponse]; the exchange is logged at the chosen [LogLevel].
 */
abstract class HttpLogLevelHolder @JvmOverloads constructor(
    private val logger: Logger = Logger { message -> AppLogger.d(message) }
) : Interceptor {

    enum class LogLevel {
        NONE,
        BASIC,
        HEADERS
    }

    fun interface Logger {
        fun log(message: String)
    }

    @Volatile
    private var level = LogLevel.NONE

    fun setLevel(level: LogLevel) {
        this.level = level
    }

    abstract fun prepareRequest(original: Request): Request

    abstract fun processResponse(response: Response): Response

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = prepareRequest(chain.request())
        if (level != LogLevel.NONE) {
            logger.log("--> ${request.method} ${request.url}")
            if (level == LogLevel.HEADERS) {
                logger.log(request.headers.toString())
            }
        }
        val response = chain.proceed(request)
        if (level != LogLevel.NONE) {
            logger.log("<-- ${response.code} ${response.request.url}")
            if (level == LogLevel.HEADERS) {
                logger.log(response.headers.toString())
            }
        }
        return processResponse(response)
    }
}
