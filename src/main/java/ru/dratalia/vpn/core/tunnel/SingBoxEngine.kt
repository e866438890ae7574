package ru.dratalia.vpn.core.tunnel

import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The libbox core of the running tunnel: one box service and its runtime monitor at a time.
 */
object SingBoxEngine {
    // Loading the bindings class loads the native library; it fails where libbox is not bundled.
    private val nativeAvailable by lazy { runCatching { Class.forName("io.nekohasekai.libbox.Libbox") }.isSuccess }
    private var box: BoxService? = null

    @Volatile
    internal var monitor: TunnelRuntimeMonitor? = null
        private set

    fun isNativeAvailable(): Boolean = nativeAvailable

    /** URL-test delay of the auto profile's selected member; null until measured or when no auto tunnel runs. */
    val autoHealthyDelay: Int?
        get() = monitor?.healthyDelay

    /**
     * Starts the core with [json]. A pooled auto profile (a urltest group tagged "proxy") also gets
     * the groups client and the startup URL test.
     */
    @Synchronized
    internal fun start(platform: FixedTunPlatform, json: String) {
        stop()
        val auto = runCatching {
            Json.parseToJsonElement(json).jsonObject["outbounds"]!!.jsonArray.any {
                it.jsonObject["tag"]?.jsonPrimitive?.content == "proxy" &&
                    it.jsonObject["type"]?.jsonPrimitive?.content == "urltest"
            }
        }.getOrDefault(false)
        val service = Libbox.newService(json, platform)
        box = service
        service.start()
        // Kept before starting, so a failed start is still closed by stop.
        val runtime = TunnelRuntimeMonitor()
        monitor = runtime
        runtime.start(service, auto, platform::awaitDefaultInterface)
    }

    @Synchronized
    fun stop() {
        monitor?.close()
        monitor = null
        runCatching { box?.close() }
        box = null
    }
}
