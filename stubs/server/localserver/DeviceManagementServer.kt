// Stands in for the SDK's device-management server (RestApi): answers the endpoints the SDK calls, over https on localhost, with state a test sets, and records what it receives.
package localserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.Closeable
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * Usage: `val server = DeviceManagementServer().start()` (port 0 = any free port), then give
 * [baseUrl] to NuovoConfiguration.Builder.url. start() makes this JVM trust the server's
 * certificate (see [LocalCertificate]). Set the state below at any time; read [received].
 */
class DeviceManagementServer : Closeable {
    private val gson = Gson()
    private val server = MockWebServer()
    private val jobIds = AtomicLong(0)
    private val served: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** device_state of the settings answers: [UNLOCKED], [LOCKED], or another SyncSettings state. */
    @Volatile var deviceState: Int = UNLOCKED
    @Volatile var stateReason: String? = null
    @Volatile var lockScreenMessage: String? = null
    @Volatile var blockMessage: String? = null
    @Volatile var firstLockDate: Long = -1
    @Volatile var nextLockDate: Long = -1
    /** Any other SyncSettings keys to answer with, e.g. "ping_duration", "allow_outgoing_calls". */
    val settings: MutableMap<String, Any?> = Collections.synchronizedMap(LinkedHashMap())
    /** Body of devices/home_page_settings.json. */
    @Volatile var homePageSettings: String = "{}"
    @Volatile var eulaUrl: String = ""
    @Volatile var lockSetupScreens: Boolean = false
    /** wipe_data of confirm_action.json. */
    @Volatile var wipeData: Boolean = false
    @Volatile var deviceId: Int = 1
    @Volatile var metaData: String? = null
    @Volatile var customFields: String? = null
    /** HTTP status to answer a route with instead, e.g. failing["/api/v2/users/sign_in"] = 401. */
    val failing: MutableMap<String, Int> = ConcurrentHashMap()

    /** Every request, in order. */
    val received: MutableList<Received> = CopyOnWriteArrayList()
    /** Commands not yet acknowledged, as served by system_messages/pending.json. */
    val pending: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** Job ids the device acknowledged. */
    val acknowledged: MutableList<Long> = CopyOnWriteArrayList()
    /** The token the last sign-in was given, and the enrollment code it sent. */
    @Volatile var token: String? = null
    @Volatile var enrollmentCode: String? = null

    val baseUrl: String get() = "https://localhost:${server.port}/"

    fun start(port: Int = 0): DeviceManagementServer {
        LocalCertificate.trustInThisJvm()
        server.useHttps(LocalCertificate.serverSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(port)
        return this
    }

    override fun close() = server.shutdown()

    fun received(route: String): List<Received> = received.filter { it.route == route }

    /** Queues a push command (job_type as CommandNames, e.g. "nuovo.awake") and returns its job id. */
    fun queueCommand(jobType: String, payload: Map<String, Any?> = emptyMap()): Long {
        val jobId = jobIds.incrementAndGet()
        val data = gson.toJsonTree(payload).asJsonObject.apply { addProperty("job_type", jobType) }
        val body = JsonObject().apply {
            addProperty("collapse_key", "do_not_collapse")
            add("gcm_body", data)
        }
        pending.add(JsonObject().apply {
            addProperty("job_id", jobId.toString())
            add("body", body)
        })
        return jobId
    }

    /** Queues a "nuovo.message" command whose message has this body. */
    fun queueMessage(text: String, showAsDialog: Boolean = false, senderName: String = "Soporte"): Long {
        val message = mapOf(
            "body" to text, "sent_at" to (System.currentTimeMillis() / 1000).toString(),
            "show_as_dialog" to showAsDialog, "dismiss" to true, "sender" to mapOf("id" to "1", "name" to senderName)
        )
        return queueCommand("nuovo.message", mapOf("message" to message))
    }

    /** Queues a "nuovo.settings_changed" command carrying the current settings answer. */
    fun queueSettingsChanged(): Long = queueCommand("nuovo.settings_changed", mapOf("settings" to settingsAnswer()))

    /** The settings answer (SyncSettings' JSON names) built from the state above. */
    fun settingsAnswer(): JsonObject {
        val answer = synchronized(settings) { gson.toJsonTree(settings).asJsonObject }
        answer.addProperty("device_state", deviceState)
        answer.addProperty("device_state_reason", stateReason)
        answer.addProperty("lock_screen_message", lockScreenMessage)
        answer.addProperty("block_message", blockMessage)
        answer.addProperty("first_lock_date_in_millis", firstLockDate)
        answer.addProperty("next_lock_date_in_millis", nextLockDate)
        return answer
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        val route = ROUTES.firstOrNull { it.first == request.method && it.second.matches(path) }?.third ?: path
        val call = Received.of(route, request)
        received.add(call)
        val response = failing[route]?.let { json(it, """{"error":"failing as the test asked"}""") }
            ?: handle(route, call)
        // Announces the commands not yet served, so the SDK pulls them once.
        val unserved = pending.count { it.get("job_id").asString !in served }
        if (unserved > 0) response.setHeader("X-Pending-Job-Count", unserved)
        return response
    }

    private fun handle(route: String, call: Received): MockResponse = when (route) {
        SIGN_IN -> {
            enrollmentCode = bodyObject(call).get("code")?.takeIf { it.isJsonPrimitive }?.asString
            token = UUID.randomUUID().toString()
            json(200, gson.toJson(mapOf("token" to token, "eula_url" to eulaUrl, "lock_setup_screens" to lockSetupScreens)))
        }
        CONFIRM_CHECKIN -> json(200, gson.toJson(mapOf("device_id" to deviceId.toString(), "eula_url" to eulaUrl)))
        CONFIRM_ACTION -> json(200, gson.toJson(mapOf("wipe_data" to wipeData, "success" to true)))
        SETTINGS -> json(200, settingsAnswer().toString())
        SETTINGS_WITH_STATE, DEVICE_STATE -> {
            // The device reports a state it applied itself (e.g. a lock on a SIM swap, an unlock by code): adopt it.
            // Its client_state is 0 with a lock and 1 with an unlock; a phase lock sends its device_state (3, 4).
            bodyObject(call).getAsJsonObject("device")?.let { device ->
                device.get("client_state")?.let { deviceState = when (it.asInt) { 0 -> LOCKED; 1 -> UNLOCKED; else -> it.asInt } }
                device.get("device_state_reason")?.takeIf { it.isJsonPrimitive }?.let { stateReason = it.asString }
            }
            json(200, if (route == DEVICE_STATE) "{}" else settingsAnswer().toString())
        }
        HOME_PAGE_SETTINGS -> json(200, homePageSettings)
        PENDING -> json(200, JsonArray().apply {
            pending.forEach { add(it); served.add(it.get("job_id").asString) }
        }.toString())
        ACKNOWLEDGE -> {
            val jobId = call.path.substringAfterLast('/').toLongOrNull()
            if (jobId != null) {
                acknowledged.add(jobId)
                pending.removeIf { it.get("job_id").asString == jobId.toString() }
            }
            json(200, settingsAnswer().toString())
        }
        // A licence server stand-in always refuses.
        LICENCE_KEY -> json(403, """{"error":"no licence key is issued by the local stand-in"}""")
        DEVICE_PROPERTIES -> json(200, gson.toJson(mapOf(
            "uuid" to call.headers["X-Device-Secure-ID"], "device_id" to deviceId,
            "meta_data" to metaData, "custom_fields" to customFields
        )))
        UPDATE, PING, LOCATIONS, SDK_ACTIVATION, APP_STATUS, LOGS -> json(200, "{}")
        else -> json(404, """{"error":"not found"}""")
    }

    private fun bodyObject(call: Received): JsonObject =
        runCatching { call.json().asJsonObject }.getOrNull() ?: JsonObject()

    private fun json(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    companion object {
        const val UNLOCKED = 0
        const val LOCKED = 1

        const val SIGN_IN = "/api/v2/users/sign_in"
        const val CONFIRM_CHECKIN = "/api/v1/devices/{device_id}/confirm_checkin.json"
        const val CONFIRM_ACTION = "/api/v1/devices/{device_id}/confirm_action.json"
        const val SETTINGS = "/api/v1/devices/settings.json"
        const val SETTINGS_WITH_STATE = "/api/v2/devices/settings.json"
        const val HOME_PAGE_SETTINGS = "/api/v1/devices/home_page_settings.json"
        const val UPDATE = "/api/v1/devices/update.json"
        const val PENDING = "/api/v1/system_messages/pending.json"
        const val ACKNOWLEDGE = "/api/v1/system_messages/{job_id}"
        const val LICENCE_KEY = "/api/v1/enterprise/sdk_licence_key.json"
        const val DEVICE_STATE = "/api/v1/devices/{device_id}/device_state.json"
        const val PING = "/api/v1/devices/ping.json"
        const val LOCATIONS = "/api/v1/locations.json"
        const val DEVICE_PROPERTIES = "/api/v1/devices/device_properties.json"
        const val SDK_ACTIVATION = "/api/v2/devices/{device_id}/sdk_activation.json"
        const val APP_STATUS = "/api/v1/devices/log_app_status"
        const val LOGS = "/api/v1/devices/{device_id}/logs.json"

        /** (method, path regex, route) for each endpoint of RestApi. */
        private val ROUTES = listOf(
            "POST" to SIGN_IN, "POST" to CONFIRM_CHECKIN, "GET" to CONFIRM_ACTION, "GET" to SETTINGS,
            "POST" to SETTINGS_WITH_STATE, "GET" to HOME_PAGE_SETTINGS, "PUT" to UPDATE, "GET" to PENDING,
            "PUT" to ACKNOWLEDGE, "POST" to LICENCE_KEY, "PUT" to DEVICE_STATE, "PUT" to PING,
            "POST" to LOCATIONS, "GET" to DEVICE_PROPERTIES, "POST" to SDK_ACTIVATION, "POST" to APP_STATUS,
            "POST" to LOGS
        ).map { (method, route) ->
            Triple(method, Regex(route.split(Regex("\\{[a-z_]+\\}")).joinToString("[^/]+") { Regex.escape(it) }), route)
        }
    }
}
