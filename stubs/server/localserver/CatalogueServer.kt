// Stands in for the app's catalogue/client service (LakinConnection): answers phone characteristics, client look-ups and device registration on localhost from its data file catalogue.json.
package localserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.Closeable
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Usage: `val server = CatalogueServer().start()` (port 0 = any free port), then store [baseUrl]
 * as the "slkfie" entry of the "types" preferences (the remote config value "urlService").
 * Answers carry "codigo": [OK], [UNKNOWN_PHONE], [UNKNOWN_CLIENT], [NO_UUID] or [BAD_API_KEY].
 * With [apiKey] set, requests must carry it in the "apiKey" header.
 */
class CatalogueServer(dataFile: File = defaultDataFile(), private val apiKey: String? = null) : Closeable {
    private val gson = Gson()
    private val data: JsonObject = dataFile.reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }
    private val server = MockWebServer()

    /** Every request, in order. */
    val received: MutableList<Received> = CopyOnWriteArrayList()
    /** Enrollment key given to each registered device UUID. */
    val registrations: MutableMap<String, String> = ConcurrentHashMap()

    val baseUrl: String get() = "http://localhost:${server.port}/"

    fun start(port: Int = 0): CatalogueServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl?.encodedPath ?: ""
                val call = Received.of(path, request)
                received.add(call)
                return answer(call)
            }
        }
        server.start(port)
        return this
    }

    override fun close() = server.shutdown()

    private fun answer(call: Received): MockResponse {
        if (apiKey != null && call.headers["apiKey"] != apiKey) {
            return reply(401, result(BAD_API_KEY, "Llave de API no valida"))
        }
        return when ("${call.method} ${call.path}") {
            "GET /caracteristicas" -> reply(200, phones(call.query("fabricante") ?: "", call.query("modelo") ?: ""))
            "GET /cliente" -> reply(200, client(call.query("id") ?: ""))
            "POST /registro" -> register(call)
            else -> reply(404, result("404", "No existe " + call.path))
        }
    }

    /** The models listed for this maker under this Build.MODEL code, with storage -> RAM options. */
    private fun phones(maker: String, model: String): JsonObject {
        val modelos = JsonArray()
        for (phone in data.getAsJsonArray("equipos").map { it.asJsonObject }) {
            val codes = phone.getAsJsonArray("codigos").map { it.asString }
            if (!phone.get("fabricante").asString.equals(maker, true) || codes.none { it.equals(model, true) }) continue
            val almacenamiento = JsonArray()
            for ((storage, rams) in phone.getAsJsonObject("almacenamiento").entrySet()) {
                val memoria = JsonArray()
                rams.asJsonArray.forEach { ram -> memoria.add(JsonObject().apply { add("caract2", ram) }) }
                almacenamiento.add(JsonObject().apply { addProperty("caract1", storage); add("memoria", memoria) })
            }
            modelos.add(JsonObject().apply { add("modelo", phone.get("modelo")); add("almacenamiento", almacenamiento) })
        }
        if (modelos.size() == 0) return result(UNKNOWN_PHONE, "Equipo no encontrado: $maker $model")
        return result(OK, "OK", JsonObject().apply { addProperty("fabricante", maker); add("modelos", modelos) })
    }

    private fun client(id: String): JsonObject {
        val name = data.getAsJsonObject("clientes").get(id.trim())
            ?: return result(UNKNOWN_CLIENT, "Cliente no encontrado: $id")
        return result(OK, "OK", JsonObject().apply { addProperty("id", id.trim()); add("nombre", name) })
    }

    /** Gives the device named by the "UUID" in the request an enrollment key made from it. */
    private fun register(call: Received): MockResponse {
        val uuid = runCatching { findUuid(call.json()) }.getOrNull()
            ?: return reply(400, result(NO_UUID, "Falta el UUID del dispositivo"))
        val key = registrations.getOrPut(uuid) { uuid.replace("-", "").take(12).uppercase() }
        return reply(200, result(OK, "OK").apply { addProperty("enrollment_key", key) })
    }

    private fun findUuid(element: JsonElement): String? = when {
        element.isJsonObject -> element.asJsonObject.entrySet().firstNotNullOfOrNull { (name, value) ->
            if (name == "UUID" && value.isJsonPrimitive) value.asString else findUuid(value)
        }
        element.isJsonArray -> element.asJsonArray.firstNotNullOfOrNull { findUuid(it) }
        else -> null
    }

    private fun result(code: String, message: String, resultado: JsonElement? = null) = JsonObject().apply {
        addProperty("codigo", code)
        addProperty("mensaje", message)
        if (resultado != null) add("resultado", resultado)
    }

    private fun reply(code: Int, body: JsonObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    companion object {
        const val OK = "000"
        const val UNKNOWN_PHONE = "001"
        const val UNKNOWN_CLIENT = "002"
        const val NO_UUID = "003"
        const val BAD_API_KEY = "004"

        /** stubs/server/localserver/catalogue.json, looked for from the working directory upwards. */
        fun defaultDataFile(): File {
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                val file = File(dir, "stubs/server/localserver/catalogue.json")
                if (file.isFile) return file
                dir = dir.parentFile
            }
            error("stubs/server/localserver/catalogue.json not found above " + System.getProperty("user.dir"))
        }
    }
}
