package mx.dranevio.mx

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.widget.Spinner
import android.widget.TextView
import localserver.CatalogueServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import testsupport.AppTestRunner
import testsupport.WithDeviceManagementServer

/**
 * The start: `mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 * Starts both stand-ins on localhost, points the app's settings at them (the SDK's server URL, and the
 * remote config value "urlService" that MainActivity stores for the catalogue service), starts
 * SampleApp and MainActivity on a Samsung SM-A155M and prints what the screen shows.
 */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowRootBeer::class], instrumentedPackages = ["com.scottyab.rootbeer"])
class StartApp : WithDeviceManagementServer() {

    @Test
    fun start() {
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-A155M")
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")

        // Remote config's values reach the preferences once the first start has run.
        launch()
        println("First start: " + ShadowToast.getTextOfLatestToast())
        println("Catalogue service (preference slkfie): " + app.getSharedPreferences("types", Context.MODE_PRIVATE).getString("slkfie", null))

        val activity = launch()
        println("Second start: " + ShadowToast.getTextOfLatestToast())
        println("Title: " + activity.findViewById<TextView>(R.id.txtTitle).text)
        for ((label, id) in listOf("Modelo" to R.id.dpwModelos, "Almacenamiento" to R.id.dpwCaracteristicas1, "Memoria RAM" to R.id.dpwCaracteristicas2)) {
            val spinner = activity.findViewById<Spinner>(id)
            val entries = (0 until (spinner.adapter?.count ?: 0)).map { spinner.adapter.getItem(it) }
            println("$label: $entries, selected ${spinner.selectedItem}")
        }
        val types = app.getSharedPreferences("types", Context.MODE_PRIVATE)
        println("Stored choices: c1=${types.getString("c1", null)} c2=${types.getString("c2", null)} c3=${types.getString("c3", null)}")
    }

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    companion object {
        private lateinit var catalogue: CatalogueServer

        @JvmStatic @BeforeClass
        fun startCatalogue() {
            catalogue = CatalogueServer().start()
            System.setProperty("remoteconfig.urlService", catalogue.baseUrl)
            println("Device-management stand-in: ${server.baseUrl}  catalogue stand-in: ${catalogue.baseUrl}")
        }

        @JvmStatic @AfterClass
        fun stopCatalogue() {
            System.clearProperty("remoteconfig.urlService")
            catalogue.close()
        }
    }
}
