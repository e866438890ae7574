package ru.dratalia.vpn.core.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Маршрутизирует запросы к сервисным доменам в обход активного VPN-туннеля.
 *
 * Обход делается на трёх уровнях OkHttp: [dns] резолвит сервисные хосты через физическую сеть,
 * [socketFactory] выдаёт сокеты, которые привязываются к физической сети через
 * [android.net.Network.bindSocket], а [fallbackInterceptor] делает ровно одну повторную
 * попытку без привязки, если сбой случился на физическом пути.
 */
object ServiceNetwork {

    /** Домены, запросы к которым идут через физическую сеть мимо туннеля.
     *  Матчится точно или как поддомен. */
    private val SERVICE_DOMAINS = listOf("proonvpn.org")

    /**
     * Written once in init and read from OkHttp threads.
     */
    @Volatile
    private var connectivity: ConnectivityManager? = null

    /** Запоминает ConnectivityManager приложения. */
    fun init(context: Context) {
        connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    }

    fun isServiceHost(host: String?): Boolean {
        if (host == null) return false
        // Case and a trailing dot are dropped. The dot in the suffix check stops a name that only
        // ends with the same letters from matching.
        val h = host.trim().trimEnd('.').lowercase()
        return SERVICE_DOMAINS.any { h == it || h.endsWith(".$it") }
    }

    /**
     * Добавляет к билдеру Dns + SocketFactory + interceptor, чтобы запросы к сервисным
     * доменам шли через физическую сеть.
     */
    fun OkHttpClient.Builder.bypassTunnelForService(): OkHttpClient.Builder =
        dns(dns).socketFactory(socketFactory).addInterceptor(fallbackInterceptor)

    /** Кандидат сети для [pickPhysical]. */
    data class Candidate<T>(
        val handle: T,
        /** Сеть с доступом в интернет. */
        val internet: Boolean,
        /** Сеть — VPN. Исключается из выбора. */
        val vpn: Boolean,
        /** Сеть прошла проверку доступа в интернет. */
        val validated: Boolean,
        val notSuspended: Boolean,
        val transport: Transport,
    )

    enum class Transport { ETHERNET, WIFI, CELLULAR, OTHER }

    /**
     * Из кандидатов с интернетом и без VPN выбирает лучший по очкам: validated +1000,
     * not suspended +100, транспорт Ethernet > Wi-Fi > Cellular > прочие.
     * При равных очках берётся первый. `null` ⇒ ничего физического нет.
     */
    fun <T> pickPhysical(candidates: List<Candidate<T>>): T? =
        candidates
            .filter { it.internet && !it.vpn }
            .maxByOrNull { it.score() }
            ?.handle

    /**
     * Validation outweighs everything else. A validated, not suspended Wi-Fi scores 1000+100+300 =
     * 1400, and an unvalidated Ethernet scores 100+400 = 500. A validated but suspended Ethernet
     * ties at 1400, and then list order decides.
     */
    private fun Candidate<*>.score(): Int =
        when (transport) {
            Transport.ETHERNET -> 4
            Transport.WIFI -> 3
            Transport.CELLULAR -> 2
            Transport.OTHER -> 1
        }.let { it * 100 } +
            (if (validated) 1000 else 0) +
            (if (notSuspended) 100 else 0)

    /** Свежая физическая сеть сейчас. `null` ⇒ нет пригодной физической сети. */
    internal fun physicalNetwork(): Network? {
        val cm = connectivity ?: return null
        // Any exception from ConnectivityManager yields null, so callers fall back to the default
        // route.
        return runCatching {
            val candidates = cm.allNetworks.mapNotNull { n ->
                val caps = cm.getNetworkCapabilities(n) ?: return@mapNotNull null
                Candidate(
                    handle = n,
                    internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                    vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                    validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                    notSuspended = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED),
                    transport = when {
                        // A network with several transports takes the first match in this order.
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> Transport.ETHERNET
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> Transport.WIFI
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> Transport.CELLULAR
                        else -> Transport.OTHER
                    },
                )
            }
            pickPhysical(candidates)
        }.getOrNull()
    }

    // ---- OkHttp-крючки ----

    /** Для доменов в [SERVICE_DOMAINS] резолвит через физическую сеть (если есть), иначе системный. */
    private val dns: Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            if (isServiceHost(hostname) && unbound.get() != true) {
                val net = physicalNetwork()
                if (net != null) {
                    // Если физическая сеть не дала адресов — системный резолвер;
                    // его сбой помечается как сбой физического пути.
                    val addrs = runCatching { net.getAllByName(hostname).toList() }.getOrNull()
                    // A failed or empty physical lookup falls back to the system resolver.
                    if (!addrs.isNullOrEmpty()) return addrs
                    try {
                        return Dns.SYSTEM.lookup(hostname)
                    } catch (e: IOException) {
                        // Marks the failure so the interceptor retries without the physical
                        // network.
                        markPhysicalConnectFailure()
                        throw e
                    }
                }
            }
            return Dns.SYSTEM.lookup(hostname)
        }
    }

    /** Фабрика сокетов [ServiceSocket] для OkHttp. */
    private val socketFactory: SocketFactory = object : SocketFactory() {
        override fun createSocket(): Socket = ServiceSocket()
        // Socket.connect(endpoint) delegates to connect(endpoint, 0), so these paths also go
        // through the binding in ServiceSocket.
        override fun createSocket(host: String?, port: Int): Socket = ServiceSocket().apply { connect(InetSocketAddress(host, port)) }
        override fun createSocket(address: InetAddress?, port: Int): Socket = ServiceSocket().apply { connect(InetSocketAddress(address, port)) }
        override fun createSocket(host: String?, port: Int, local: InetAddress?, localPort: Int): Socket =
            ServiceSocket().apply { bind(InetSocketAddress(local, localPort)); connect(InetSocketAddress(host, port)) }
        override fun createSocket(address: InetAddress?, port: Int, local: InetAddress?, localPort: Int): Socket =
            ServiceSocket().apply { bind(InetSocketAddress(local, localPort)); connect(InetSocketAddress(address, port)) }
    }

    /** Сокет, который перед коннектом привязывает себя к физической сети, если хост
     *  проходит [isServiceHost], повтор без привязки не включён и физическая сеть есть. */
    private class ServiceSocket : Socket() {
        override fun connect(endpoint: SocketAddress?, timeout: Int) {
            val addr = endpoint as? InetSocketAddress
            val wantsPhysical = isServiceHost(addr?.hostString) && unbound.get() != true
            // If binding throws, the socket connects over the default route and a failure is not
            // marked.
            val bound = wantsPhysical && physicalNetwork()?.let { net ->
                runCatching { net.bindSocket(this) }.isSuccess
            } ?: false
            try {
                super.connect(endpoint, timeout)
            } catch (e: IOException) {
                // Сбой помечается только для сокета, привязанного к физической сети.
                if (bound) markPhysicalConnectFailure()
                throw e
            }
        }
    }

    /**
     * Для сервисных хостов: если запрос упал на физическом пути, повторяет его один раз
     * без привязки к физической сети. Ошибка первой попытки добавляется к ошибке повтора
     * как suppressed.
     */
    internal val fallbackInterceptor = Interceptor { chain ->
        val req = chain.request()
        val wants = isServiceHost(req.url.host) && unbound.get() != true
        if (!wants) return@Interceptor chain.proceed(req)

        // Clears a flag left by an earlier request on this thread, so only a failure in this
        // attempt can trigger the retry.
        physicalFailed.remove()
        val first: Response = try {
            chain.proceed(req)
        } catch (e: IOException) {
            // The flags are thread-local, so this relies on lookup and connect running inside
            // proceed on this calling thread.
            val fromPhysicalSocket = physicalFailed.get() == true
            physicalFailed.remove()
            if (!fromPhysicalSocket) throw e
            // While set, dns, ServiceSocket and a nested pass through this interceptor all skip
            // the physical path, so the retry uses the default route.
            unbound.set(true)
            // On success the retry's response becomes the result in place of the failed first
            // attempt.
            try {
                chain.proceed(req)
            } catch (again: IOException) {
                again.addSuppressed(e)
                throw again
            } finally {
                // Removed in finally so that pooled threads never carry the unbound mode into
                // later requests.
                unbound.remove()
            }
        }
        first
    }

    // Флаги на поток: unbound — повтор идёт без привязки к физической сети;
    // physicalFailed — на физическом пути случился сбой.

    private val unbound = ThreadLocal<Boolean?>()
    private val physicalFailed = ThreadLocal<Boolean?>()

    internal fun markPhysicalConnectFailure() { physicalFailed.set(true) }
}
