package testsupport

import localserver.DeviceManagementServer
import mx.dranevio.mx.SampleApp
import org.junit.AfterClass
import org.junit.BeforeClass

/** A test class whose app talks to the device-management stand-in: a server of its own, at the address SampleApp gives the SDK. */
abstract class WithDeviceManagementServer {

    companion object {
        lateinit var server: DeviceManagementServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = DeviceManagementServer().start()
            System.setProperty(SampleApp.SERVER_URL, server.baseUrl)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            System.clearProperty(SampleApp.SERVER_URL)
            server.close()
        }
    }
}
