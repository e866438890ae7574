// Stand-in for the app's backend servers, which can't be had: one HTTPS server on this machine's loopback port 443
// that answers for every host name in stubs/backend/hosts (the hosts setting points those names here). It serves
// the service.example API, the sub.service.example feed and native devices, the downloads.example update manifest
// and the two web pages the app sends people to (Backend.kt); the feed's server nodes are plain TCP listeners here.
// The TLS key comes from stubs/backend/make-cert.sh. Run on its own: see main().
package backendstub

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

object BackendStub {
    private const val PASSWORD = "changeit"

    /** Key under which the owner's stop action is kept for other class loaders of this JVM (Robolectric sandboxes). */
    private const val OWNER = "backendstub.stop"

    /** The state of the stand-in this class loader runs; null while none runs here (or another process serves 443). */
    @Volatile
    var backend: Backend? = null
        private set

    private var http: HttpsServer? = null
    private val nodes = mutableListOf<ServerSocket>()
    private val stopper = Runnable { stop() }

    /**
     * Starts the stand-in unless it already runs here. Another copy of this class in the same JVM (another class
     * loader) hands the port over; when another process already serves a stand-in this JVM trusts on port 443, that
     * one is used and null is returned; while something else holds the port, this waits for it (see bind).
     */
    @Synchronized
    fun start(): Backend? {
        backend?.let { return it }
        (System.getProperties()[OWNER] as? Runnable)?.run()
        val hosts = File(System.getProperty("jdk.net.hosts.file") ?: "stubs/backend/hosts").absoluteFile
        val certs = File(System.getProperty("javax.net.ssl.trustStore") ?: "target/backend-stub/x").absoluteFile.parentFile
        val keyFile = File(certs, "server.p12")
        if (!keyFile.exists()) {
            ProcessBuilder("sh", File(hosts.parentFile, "make-cert.sh").path, certs.path).inheritIO().start().waitFor()
        }
        val server = bind() ?: return null
        val keys = KeyStore.getInstance("PKCS12").apply { keyFile.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        val data = Json.parseToJsonElement(File(hosts.parentFile, "data.json").readText()).jsonObject
        val ports = List(data["nodes"]!!.jsonArray.size) { openNode() }
        val state = Backend(data, ports)
        server.createContext("/", state::handle)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        server.start()
        http = server
        backend = state
        System.getProperties()[OWNER] = stopper
        println("[backend-stub] serving the names in $hosts on loopback port 443, feed nodes on ports $ports")
        return state
    }

    @Synchronized
    fun stop() {
        http?.stop(0)
        http = null
        backend = null
        nodes.forEach { it.close() }
        nodes.clear()
        System.getProperties().remove(OWNER, stopper)
    }

    /** A feed node: accepts TCP connections on a free loopback port and closes them, so pings measure a real connect. */
    private fun openNode(): Int {
        val socket = ServerSocket(0, 64, InetAddress.getLoopbackAddress())
        nodes += socket
        thread(isDaemon = true, name = "backend-stub-node") {
            while (!socket.isClosed) runCatching { socket.accept().close() }
        }
        return socket.localPort
    }

    /**
     * Binds loopback port 443. Gives null when a stand-in this JVM trusts already serves it; waits (up to five
     * minutes) while something else holds it, such as the test run of another checkout with its own certificate.
     */
    private fun bind(): HttpsServer? {
        val deadline = System.nanoTime() + 300_000_000_000L
        for (attempt in 0..Int.MAX_VALUE) {
            try {
                return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 64)
            } catch (e: BindException) {
                if (otherServes()) {
                    println("[backend-stub] port 443 is served by another running stand-in; using that one")
                    return null
                }
                if (System.nanoTime() > deadline) throw IllegalStateException("port 443 stays in use", e)
                if (attempt == 0) println("[backend-stub] port 443 is held by another process; waiting for it")
                Thread.sleep(2000)
            }
        }
        return null
    }

    private fun otherServes(): Boolean =
        runCatching {
            val conn = URI("https://service.example/health").toURL().openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.responseCode == 200 && conn.inputStream.reader().readText().contains("\"ok\"")
        }.getOrDefault(false)

    /**
     * Runs the stand-in until the process is stopped. From the project root (as root, for port 443), after
     * `mvn -o -q test-compile`: mvn -o -q exec:exec -Dexec.executable=java -Dexec.classpathScope=test
     * "-Dexec.args=-Djdk.net.hosts.file=stubs/backend/hosts -Djavax.net.ssl.trustStore=target/backend-stub/truststore.p12
     * -Djavax.net.ssl.trustStorePassword=changeit -cp %classpath backendstub.BackendStub"
     */
    @JvmStatic
    fun main(args: Array<String>) {
        checkNotNull(start()) { "another stand-in already serves port 443" }
        println("[backend-stub] running; one-time sign-in codes are printed here. Ctrl-C stops it.")
    }
}
