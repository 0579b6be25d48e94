package mx.dranevio.mx

import android.app.Application
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.NuovoConfiguration
import mx.dranevio.mx.Models.LakinConnection

/**
 * Starts the SDK with NuovoLibEventListener as its listener. The server URL is the system
 * property "nuovo.server.url"; when it is unset the SDK keeps the URL it has stored.
 */
class SampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Nuovo.instance().initialize(this)
        val builder = NuovoConfiguration.Builder().eventListener(NuovoLibEventListener)
        System.getProperty(SERVER_URL)?.let { builder.url(it) }
        Nuovo.instance().init(builder.build())
        mRestAPI = LakinConnection().apply { setContext(this@SampleApp) }
    }

    companion object {
        const val SERVER_URL = "nuovo.server.url"

        /** When set, the SDK is handed an intent to MainActivity as its lock screen. */
        var OVERRIDE_LOCK_SCREEN = false

        /** The catalogue/client service, through which MainActivity.register() gets an enrollment key. */
        var mRestAPI: LakinConnection? = null
    }
}
