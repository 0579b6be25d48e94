package testsupport

import androidx.work.impl.WorkManagerImpl
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import rx.functions.Action0
import rx.plugins.RxJavaHooks

/**
 * Robolectric keeps one class loader, and so one copy of the SDK's singletons, for the tests of a
 * run, but makes a new Application for each test. The SDK refuses a second init in one process,
 * so before each later test its init state, database and WorkManager (with its constraint trackers) are put back as in a fresh process.
 * The policy controller is bound to each test's app. Robolectric also leaves the manifest's
 * content providers out unless asked. What a test leaves running in the background ends with it ([BackgroundWork]).
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val loader = bootstrappedMethod.declaringClass.classLoader
        val later = !started.add(loader)
        // Its hooks see the RxJava tasks of this test's app from the start.
        Class.forName(BackgroundWork::class.java.name, true, loader)
        if (later) {
            val nuovoClass = loader.loadClass("com.fenvelia.mobilock.nuovo.sdk.Nuovo")
            val nuovo = field(nuovoClass, "sInstance").get(null)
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
            // The log tree and its writer thread are bound to the app they were made for.
            field(loader.loadClass("app.logs.LogUploader"), "instance").set(null, null)
            field(loader.loadClass("com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.tree.LogFileWriter"), "instance").set(null, null)
        }
        // The manifest's providers (WorkManager's start among them) start with the app, as on a device.
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.java).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
        if (later) {
            // The policy controller, also one per process, is bound to this test's app and its
            // providers are chosen again for this device.
            val app = loader.loadClass("org.robolectric.RuntimeEnvironment").getMethod("getApplication").invoke(null)
            val dpm = app.javaClass.getMethod("getSystemService", String::class.java).invoke(app, "device_policy")
            val controller = loader.loadClass("com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController")
            setStatic(controller.getDeclaredField("adminPolicyManager"), dpm)
            setStatic(controller.getDeclaredField("context"), app)
            setStatic(controller.getDeclaredField("devicePolicyManager"), dpm)
            controller.getMethod("reinitProviders").invoke(controller.getField("INSTANCE").get(null))
        }
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        bootstrappedMethod.declaringClass.classLoader.loadClass(BackgroundWork::class.java.name).getMethod("stop").invoke(null)
        super.afterTest(method, bootstrappedMethod)
    }

    /** Sets a static field, final ones included. */
    private fun setStatic(field: Field, value: Any?) {
        val unsafe = field(Class.forName("sun.misc.Unsafe"), "theUnsafe").get(null) as sun.misc.Unsafe
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value)
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    companion object {
        private val started = HashSet<ClassLoader>()
    }
}

/**
 * Ends, in the sandbox, the work a test leaves running, which would otherwise reach the next
 * test's app: a worker still running, a task the SDK delays (the app data reset 5 s after a failed
 * check-in). RxJava's threads stay: the SDK's long-lived subscriptions run on them.
 */
object BackgroundWork {
    /** Moves on when a test ends: an RxJava task scheduled before that and not started is dropped. */
    private val generation = AtomicInteger()
    private val running = AtomicInteger()
    @Volatile private var scheduled = false

    init {
        io.reactivex.rxjava3.plugins.RxJavaPlugins.setScheduleHandler { ofThisTest(it) }
        io.reactivex.plugins.RxJavaPlugins.setScheduleHandler { ofThisTest(it) }
        RxJavaHooks.setOnScheduleAction { action -> ofThisTest(Runnable { action.call() }).let { Action0 { it.run() } } }
    }

    private fun ofThisTest(task: Runnable): Runnable {
        scheduled = true
        val scheduledIn = generation.get()
        return Runnable {
            running.incrementAndGet()
            try {
                if (scheduledIn == generation.get()) task.run()
            } finally {
                running.decrementAndGet()
            }
        }
    }

    @JvmStatic
    fun stop() {
        // WorkManager's workers and its own tasks, one WorkManager a test.
        WorkManagerImpl.getInstance()?.configuration?.let { configuration ->
            for (executor in listOf(configuration.taskExecutor, configuration.executor).map { it as ExecutorService }) {
                executor.shutdownNow()
                check(executor.awaitTermination(30, TimeUnit.SECONDS)) { "WorkManager's work still runs" }
            }
        }
        // What runs ends; what it schedules meanwhile is dropped too.
        val end = System.currentTimeMillis() + 30_000
        do {
            scheduled = false
            generation.incrementAndGet()
            while (running.get() > 0) {
                check(System.currentTimeMillis() < end) { "RxJava work still runs" }
                Thread.sleep(10)
            }
        } while (scheduled)
    }
}
