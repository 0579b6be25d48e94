// Stands in for a certificate authority: a self-signed certificate for "localhost" (made with the JDK's keytool), trusted by this JVM, so the SDK's https-only server URL can point at DeviceManagementServer.
package localserver

import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

object LocalCertificate {
    private const val PASSWORD = "localserver"
    private val dir: File by lazy { newTempDir() }

    /** Key store holding the certificate and its key, made once per JVM. */
    private val keyStore: KeyStore by lazy {
        val file = File(dir, "localhost.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "keytool failed: $output" }
        KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
    }

    val certificate: X509Certificate get() = keyStore.getCertificate("localhost") as X509Certificate

    /** Server side: the socket factory MockWebServer serves https with. */
    fun serverSocketFactory(): SSLSocketFactory {
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }.socketFactory
    }

    /**
     * Makes clients built with the platform's default trust (as the SDK's OkHttpClient is) trust
     * this certificate too: the JVM's trust store becomes its usual CA certificates plus this one.
     */
    @Synchronized
    fun trustInThisJvm() {
        val trustFile = File(dir, "truststore.p12")
        if (System.getProperty("javax.net.ssl.trustStore") == trustFile.path) return
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        val current = System.getProperty("javax.net.ssl.trustStore")
            ?: File(System.getProperty("java.home"), "lib/security/cacerts").path
        val currentPassword = System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit"
        try {
            val existing = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType") ?: KeyStore.getDefaultType())
            File(current).inputStream().use { existing.load(it, currentPassword.toCharArray()) }
            for (alias in existing.aliases()) {
                existing.getCertificate(alias)?.let { store.setCertificateEntry(alias, it) }
            }
        } catch (e: Exception) {
            // Without a readable default trust store, only this certificate is trusted.
        }
        store.setCertificateEntry("localserver-localhost", certificate)
        trustFile.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trustFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    private fun newTempDir(): File =
        java.nio.file.Files.createTempDirectory("localserver-tls").toFile().apply { deleteOnExit() }
}
