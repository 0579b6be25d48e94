package testsupport

import java.lang.reflect.Method
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric keeps one class loader, and so one copy of the SDK's singletons, for the tests of a
 * run, but makes a new Application for each test. The SDK refuses a second init in one process,
 * so before each later test its init state, database and WorkManager (with its constraint trackers) are put back as in a fresh process.
 * Robolectric also leaves the manifest's content providers out unless asked.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val loader = bootstrappedMethod.declaringClass.classLoader
        if (!started.add(loader)) {
            val nuovoClass = loader.loadClass("com.fenvelia.mobilock.nuovo.sdk.Nuovo")
            val nuovo = field(nuovoClass, "sInstance").get(null)
            // The last test's init may still be running on the SDK's one-thread scheduler: let it end.
            val scheduler = field(nuovoClass.superclass, "scheduler").get(nuovo)
            (field(scheduler.javaClass, "executor").get(scheduler) as ExecutorService).submit {}.get(30, TimeUnit.SECONDS)
            field(nuovoClass.superclass, "sdkInitialised").set(nuovo, false)
            field(nuovoClass.superclass, "coreInitialised").set(nuovo, false)
            val database = field(loader.loadClass("com.fenvelia.mobilock.nuovo.sdk.internal.db.NUDatabase"), "INSTANCE")
            (database.get(null) as? AutoCloseable)?.close()
            database.set(null, null)
            val workManager = loader.loadClass("androidx.work.impl.WorkManagerImpl")
            field(workManager, "sDelegatedInstance").set(null, null)
            field(workManager, "sDefaultInstance").set(null, null)
            field(loader.loadClass("androidx.startup.AppInitializer"), "sInstance").set(null, null)
            field(loader.loadClass("androidx.work.impl.constraints.trackers.Trackers"), "sInstance").set(null, null)
        }
        // The manifest's providers (WorkManager's start among them) start with the app, as on a device.
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.java).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    companion object {
        private val started = HashSet<ClassLoader>()
    }
}
