package mx.dranevio.mx

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import localserver.CatalogueServer
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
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
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowRootBeer::class], instrumentedPackages = ["com.scottyab.rootbeer"])
class MainActivityTest : WithDeviceManagementServer() {

    private val types get() = RuntimeEnvironment.getApplication().getSharedPreferences("types", Context.MODE_PRIVATE)

    @Before
    fun pointAtCatalogue() {
        ShadowBuild.setManufacturer("motorola")
        ShadowBuild.setModel("moto g54 5G")
        types.edit().putString("slkfie", catalogue.baseUrl).commit()
        catalogue.registrations.clear()
        // Every device has one; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // The app is the device owner, so the SDK is ready to enroll and the continue button is enabled.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(AdminHelper.getAdminComponent())
    }

    private fun launch(): MainActivity {
        // The SDK's init ends on its own thread; the screen asks it for the enrollment mode.
        waitFor { runCatching { Nuovo.instance().isDeviceSupported() }.isSuccess }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds, for at most 10 s. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            idle()
        }
        assertTrue("timed out; device-management server got ${server.received}", done())
    }

    private fun entries(spinner: Spinner) = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) }

    private fun MainActivity.clickFrd() {
        findViewById<RadioButton>(R.id.rdbFRD).isChecked = true
        findViewById<Button>(R.id.btncontinuar_step1).also { assertTrue(it.isEnabled) }.performClick()
    }

    @Test
    fun pickersFillFromCatalogueAndChainModelStorageRam() {
        val activity = launch()
        val models = activity.findViewById<Spinner>(R.id.dpwModelos)
        val storage = activity.findViewById<Spinner>(R.id.dpwCaracteristicas1)
        val ram = activity.findViewById<Spinner>(R.id.dpwCaracteristicas2)

        assertEquals(listOf("Moto G54 5G", "Moto G54 5G Power"), entries(models))
        assertEquals(listOf("128 GB", "256 GB"), entries(storage))
        assertEquals(listOf("4 GB", "8 GB"), entries(ram))

        models.setSelection(1, false)
        idle()
        assertEquals(listOf("256 GB"), entries(storage))
        assertEquals(listOf("8 GB", "12 GB"), entries(ram))
        ram.setSelection(1, false)
        idle()
        assertEquals(listOf("256 GB", "12 GB", "Moto G54 5G Power"), listOf("c1", "c2", "c3").map { types.getString(it, null) })
    }

    @Test
    fun knownClientIsShownByNameAndGetsAnEnrollmentKey() {
        val activity = launch()
        activity.clickFrd()
        activity.findViewById<EditText>(R.id.txtIDCliente).setText("100200")
        activity.findViewById<Button>(R.id.btnValidar).performClick()

        assertEquals("Maria Fernanda Lopez Ruiz", activity.findViewById<TextView>(R.id.txtInfoIDCliente).text.toString())
        val key = activity.findViewById<EditText>(R.id.txtenrolmentKey)
        waitFor { key.text.isNotEmpty() }
        assertEquals(catalogue.registrations.values.single(), key.text.toString())
    }

    @Test
    fun catalogueAndClientAreAskedOffTheMainThread() {
        // OkHttp asks the JVM's proxy selector on the thread that makes the request.
        val default = ProxySelector.getDefault()
        val threads = CopyOnWriteArrayList<Thread>()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> {
                if (uri.port == URI(catalogue.baseUrl).port) threads.add(Thread.currentThread())
                return default.select(uri)
            }

            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) = default.connectFailed(uri, address, e)
        })
        try {
            val activity = launch()
            activity.clickFrd()
            activity.findViewById<EditText>(R.id.txtIDCliente).setText("100200")
            activity.findViewById<Button>(R.id.btnValidar).performClick()
            assertEquals("Maria Fernanda Lopez Ruiz", activity.findViewById<TextView>(R.id.txtInfoIDCliente).text.toString())
        } finally {
            ProxySelector.setDefault(default)
        }
        assertTrue(threads.isNotEmpty())
        assertFalse(Looper.getMainLooper().thread in threads)
    }

    @Test
    fun emptyOrUnknownClientIdIsRefused() {
        val activity = launch()
        activity.clickFrd()
        activity.findViewById<Button>(R.id.btnValidar).performClick()
        assertEquals("Debes ingresar un numero de cliente", ShadowToast.getTextOfLatestToast())

        activity.findViewById<EditText>(R.id.txtIDCliente).setText("999999")
        activity.findViewById<Button>(R.id.btnValidar).performClick()
        assertEquals("No se encontró información", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.findViewById<EditText>(R.id.txtenrolmentKey).text.isEmpty())
    }

    @Test
    fun edxEnrollmentAsksForTheKeyThenSignsInWithIt() {
        val activity = launch()
        val key = activity.findViewById<EditText>(R.id.txtenrolmentKey)
        activity.findViewById<RadioButton>(R.id.rdbEDX).isChecked = true
        val next = activity.findViewById<Button>(R.id.btncontinuar_step1)

        // The first press only asks for the key with ANDROID_ID; nothing enrolls with the empty field.
        next.performClick()
        assertNull(key.error)
        waitFor { key.text.isNotEmpty() }

        next.performClick()
        waitFor { server.enrollmentCode == key.text.toString() }
        assertTrue(server.enrollmentCode in catalogue.registrations.values)
    }

    @Test
    fun unknownPhoneLeavesPickersEmptyAndShowsTheCode() {
        ShadowBuild.setModel("XT-0000")
        val activity = launch()
        assertNull(activity.findViewById<Spinner>(R.id.dpwModelos).adapter)
        assertEquals(CatalogueServer.UNKNOWN_PHONE + "No se ha podido obtener las caracteristicas del dispositivo", ShadowToast.getTextOfLatestToast())
        // The screen keeps its wiring: more info still opens its sheet.
        activity.findViewById<View>(R.id.btnMoreInfo).performClick()
        idle()
        assertTrue((activity.supportFragmentManager.findFragmentByTag("MY_BOTTOM_SHEET") as BottomSheetDialogFragment).dialog!!.isShowing)
    }

    @Test
    fun offlinePhoneIsToldToConnectAndAsksNothing() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        val asked = catalogue.received.size
        val activity = launch()
        assertNull(activity.findViewById<Spinner>(R.id.dpwModelos).adapter)
        assertEquals("Debe contar con una conexion a internet.", ShadowToast.getTextOfLatestToast())
        assertEquals(asked, catalogue.received.size)
    }

    @Test
    fun serviceAddressComesFromRemoteConfigAndServesTheNextStart() {
        types.edit().remove("slkfie").commit()
        System.setProperty("remoteconfig.urlService", catalogue.baseUrl)
        try {
            assertNull(launch().findViewById<Spinner>(R.id.dpwModelos).adapter)
            assertEquals(catalogue.baseUrl, types.getString("slkfie", null))
            assertEquals(2, launch().findViewById<Spinner>(R.id.dpwModelos).adapter.count)
        } finally {
            System.clearProperty("remoteconfig.urlService")
        }
    }

    @Test
    fun moreInfoAndKnowUsOpenTheirBottomSheets() {
        val activity = launch()
        for ((button, text) in listOf(R.id.btnMoreInfo to R.string.app_more_info_text, R.id.btnKnowUs to R.string.app_know_us_text)) {
            activity.findViewById<View>(button).performClick()
            idle()
            val sheet = activity.supportFragmentManager.findFragmentByTag("MY_BOTTOM_SHEET") as BottomSheetDialogFragment
            assertTrue(sheet.dialog!!.isShowing)
            assertEquals(activity.getString(text), (sheet.requireView() as TextView).text.toString())
            sheet.dismissNow()
        }
    }

    companion object {
        lateinit var catalogue: CatalogueServer

        @JvmStatic @BeforeClass
        fun startCatalogue() {
            catalogue = CatalogueServer().start()
        }

        @JvmStatic @AfterClass
        fun stopCatalogue() {
            catalogue.close()
        }
    }
}
