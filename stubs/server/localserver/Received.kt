// Part of the local server stand-ins (DeviceManagementServer, CatalogueServer): one request as a stand-in received it.
package localserver

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.mockwebserver.RecordedRequest

/**
 * [route] is the endpoint the request matched (the path pattern as RestApi writes it, or the
 * catalogue service's path), or the plain path when none matched.
 */
class Received(val route: String, val method: String, val url: HttpUrl?, val headers: Headers, val body: String) {

    val path: String get() = url?.encodedPath ?: ""

    fun query(name: String): String? = url?.queryParameter(name)

    fun json(): JsonElement = JsonParser.parseString(body)

    override fun toString() = "$method $url $body"

    companion object {
        fun of(route: String, request: RecordedRequest) =
            Received(route, request.method ?: "", request.requestUrl, request.headers, request.body.readUtf8())
    }
}
