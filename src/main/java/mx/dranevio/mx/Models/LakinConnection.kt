package mx.dranevio.mx.Models

import android.content.Context
import com.google.gson.annotations.SerializedName
import mx.dranevio.mx.RegisterUserRequest
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Synchronous client of the catalogue/client service. Its base URL and API key are the "slkfie"
 * and "adjawoed" entries of the "types" preferences, which MainActivity fills from remote config.
 * Every answer is JSON with "codigo" ("000" on success), "mensaje" and "resultado".
 */
class LakinConnection {
    private var context: Context? = null

    private interface Service {
        @GET("caracteristicas")
        fun caracteristicas(@Query("fabricante") maker: String, @Query("modelo") model: String): Call<ResponseBody>

        @GET("cliente")
        fun cliente(@Query("id") id: String): Call<ResponseBody>

        @POST("registro")
        fun registro(@Body request: RegisterUserRequest): Call<RegisterResponse>
    }

    class RegisterResponse {
        @SerializedName("enrollment_key")
        var enrollmentKey: String? = null
    }

    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * Models of this maker and model with their storage and RAM options.
     */
    fun getCaracteristicas(maker: String, model: String): String {
        return answer { it.caracteristicas(maker, model) }
    }

    fun getClient(id: String): String {
        return answer { it.cliente(id) }
    }

    /**
     * Registers the device and returns the call whose body carries its enrollment key. Throws
     * when no service URL is stored yet.
     */
    fun updateDeviceInfo(request: RegisterUserRequest): Call<RegisterResponse> {
        return service().registro(request)
    }

    /**
     * A phone refuses network on its main thread, so the request is made on a background thread
     * and the caller waits for its answer.
     */
    private fun answer(call: (Service) -> Call<ResponseBody>): String {
        return requests.submit(Callable { request(call) }).get()
    }

    /**
     * A failure to reach the service becomes an answer with codigo "999", and an HTTP error
     * without a JSON answer one with the HTTP status as codigo, so callers always get JSON.
     */
    private fun request(call: (Service) -> Call<ResponseBody>): String {
        return try {
            val response: Response<ResponseBody> = call(service()).execute()
            val body = (if (response.isSuccessful) response.body() else response.errorBody())?.string()
            if (body != null && runCatching { JSONObject(body).has("codigo") }.getOrDefault(false)) {
                body
            } else {
                failure(response.code().toString(), "Respuesta no valida del servicio")
            }
        } catch (e: Exception) {
            failure("999", "Sin conexion con el servicio: " + e.message)
        }
    }

    private fun failure(code: String, message: String): String {
        return JSONObject().put("codigo", code).put("mensaje", message).toString()
    }

    private fun service(): Service {
        val preferences = context!!.getSharedPreferences("types", Context.MODE_PRIVATE)
        val url = preferences.getString("slkfie", "")!!
        check(url.isNotEmpty()) { "No service URL stored" }
        val apiKey = preferences.getString("adjawoed", "")!!
        val client = OkHttpClient.Builder()
            .addInterceptor { chain -> chain.proceed(chain.request().newBuilder().header("apiKey", apiKey).build()) }
            .build()
        return Retrofit.Builder().client(client)
            .baseUrl(if (url.endsWith("/")) url else "$url/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Service::class.java)
    }

    companion object {
        private val requests = Executors.newCachedThreadPool()
    }
}
