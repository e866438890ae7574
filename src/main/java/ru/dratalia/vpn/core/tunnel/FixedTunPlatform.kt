/*
 * Adapts an Android VpnService to the libbox PlatformInterface. It hands libbox a tun descriptor
 * that is already open, protects libbox sockets, lists physical interfaces and reports the default
 * interface. Networks come from ConnectivityManager and are kept only if they have internet
 * access, are not VPNs and have a named interface; the highest-scoring one is published as the
 * default. Default-interface updates run on one daemon executor, which
 * startDefaultInterfaceMonitor feeds and closeDefaultInterfaceMonitor shuts down. A latch opens
 * after the first successful publish of a named interface with a positive index, so callers can
 * block in awaitDefaultInterface until routing has a usable interface.
 */
package ru.dratalia.vpn.core.tunnel

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.system.OsConstants
import android.util.Log
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import io.nekohasekai.libbox.NetworkInterface as LibboxNetworkInterface
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Holds tunFd, the descriptor that openTun hands to libbox.
 */
internal class FixedTunPlatform(
    private val vpnService: VpnService,
    private val tunFd: Int
) : PlatformInterface {
    private val connectivity = vpnService.getSystemService(ConnectivityManager::class.java)!!
    private var interfaceListener: InterfaceUpdateListener? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * One thread keeps interface updates in the order they were submitted, and the daemon flag
     * stops it from keeping the process alive.
     */
    private val monitorExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "proon-network-monitor").apply { isDaemon = true }
    }
    /**
     * Once the count reaches zero, further countDown calls do nothing, so only the first usable
     * publish matters.
     */
    private val defaultInterfaceReady = CountDownLatch(1)

    /**
     * Returns true once a usable default interface has been published, or false if five seconds
     * pass first.
     */
    fun awaitDefaultInterface(): Boolean =
        defaultInterfaceReady.await(5, TimeUnit.SECONDS)

    /**
     * Returns the descriptor that was opened elsewhere; the TunOptions passed in are ignored.
     */
    override fun openTun(options: TunOptions): Int = tunFd

    /**
     * VpnService.protect makes the socket's traffic bypass this VPN's own tunnel.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        requireProtectedSocket(fd) { socket ->
            vpnService.protect(socket)
        }
    }

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    /**
     * A null listener leaves any existing monitor untouched. The current state is published at
     * once, before any callback fires. The callback is registered only once, and every network
     * event recomputes the default from all networks rather than from the network in the event.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        if (listener == null) return
        interfaceListener = listener
        publishDefaultInterface()
        if (networkCallback != null) return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = publishDefaultInterface()

            override fun onLost(network: Network) = publishDefaultInterface()

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
                publishDefaultInterface()

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) =
                publishDefaultInterface()
        }
        networkCallback = callback
        // The request matches the filter in physicalNetworks, so callbacks fire only for networks
        // that could be selected.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        connectivity.registerNetworkCallback(request, callback)
    }

    /**
     * The listener argument is ignored. Clearing interfaceListener makes later publishes return
     * early, and failures to unregister are swallowed. After shutdownNow, queued updates are
     * dropped and dispatchInterfaceUpdate does nothing.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        interfaceListener = null
        val callback = networkCallback
        if (callback != null) {
            runCatching { connectivity.unregisterNetworkCallback(callback) }
        }
        networkCallback = null
        monitorExecutor.shutdownNow()
    }

    override fun getInterfaces(): NetworkInterfaceIterator =
        ListNetworkInterfaceIterator(physicalInterfaces().iterator())

    override fun underNetworkExtension(): Boolean = false

    override fun includeAllNetworks(): Boolean = false

    override fun clearDNSCache() = Unit

    override fun readWIFIState(): WIFIState? = null

    override fun systemCertificates(): StringIterator = EmptyStringIterator

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun useProcFS(): Boolean = false

    /**
     * Shared uids map to several packages; only the first is returned, and the result is an empty
     * string when there are none.
     */
    override fun packageNameByUid(uid: Int): String =
        vpnService.packageManager.getPackagesForUid(uid)?.firstOrNull().orEmpty()

    override fun uidByPackageName(packageName: String?): Int =
        vpnService.packageManager.getApplicationInfo(packageName.orEmpty(), 0).uid

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String?,
        sourcePort: Int,
        destinationAddress: String?,
        destinationPort: Int
    ): Int {
        // getConnectionOwnerUid exists from API 29. The value -1 means unknown: an older system,
        // blank addresses or any exception.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1
        return runCatching {
            // This return sits inside an inline lambda, so it exits findConnectionOwner directly
            // with -1.
            if (sourceAddress.isNullOrBlank() || destinationAddress.isNullOrBlank()) return -1
            connectivity.getConnectionOwnerUid(
                ipProtocol,
                InetSocketAddress(sourceAddress, sourcePort),
                InetSocketAddress(destinationAddress, destinationPort)
            )
        }.getOrDefault(-1)
    }

    override fun writeLog(message: String?) {
        if (!message.isNullOrBlank()) Log.d("Libbox", message)
    }

    override fun sendNotification(notification: Notification?) = Unit

    /**
     * With no candidate network, it sends an empty name and index -1 to clear the default. Scoring
     * example: validated Wi-Fi gets 300+1000+100=1400, while unvalidated but unsuspended ethernet
     * gets 400+100=500, so the Wi-Fi network wins.
     */
    private fun publishDefaultInterface() {
        val listener = interfaceListener ?: return
        val networks = physicalNetworks()
        // maxByOrNull keeps the first of any tied networks, so the order of allNetworks breaks
        // ties.
        val selected = networks.maxByOrNull { networkScore(it.second) }
        if (selected == null) {
            dispatchInterfaceUpdate {
                runCatching { listener.updateDefaultInterface("", -1, false, false) }
                    .onFailure { Log.e("SingBoxPlatform", "clear default interface failed", it) }
            }
            return
        }
        val (_, capabilities, linkProperties) = selected
        val interfaceName = linkProperties.interfaceName.orEmpty()
        // The lookup may throw or find nothing. In both cases the index becomes -1, which also
        // keeps the latch closed.
        val interfaceIndex = runCatching {
            NetworkInterface.getByName(interfaceName)?.index ?: -1
        }.getOrDefault(-1)
        // A network counts as expensive when it lacks NOT_METERED.
        val isExpensive = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        dispatchInterfaceUpdate {
            runCatching {
                listener.updateDefaultInterface(interfaceName, interfaceIndex, isExpensive, false)
            }.onSuccess {
                // Only a named interface with a real index opens the latch, so a clearing update
                // or an unresolved index does not wake awaitDefaultInterface.
                if (interfaceName.isNotBlank() && interfaceIndex > 0) {
                    defaultInterfaceReady.countDown()
                }
                Log.i("SingBoxPlatform", "default interface=$interfaceName index=$interfaceIndex")
            }.onFailure {
                Log.e("SingBoxPlatform", "default interface update failed", it)
            }
        }
    }

    /**
     * If a shutdown lands between the check and execute, the rejection is not logged; any other
     * dispatch failure is logged.
     */
    private fun dispatchInterfaceUpdate(update: () -> Unit) {
        if (monitorExecutor.isShutdown) return
        val dispatch = runCatching { monitorExecutor.execute { update() } }
        dispatch.exceptionOrNull()?.takeIf { !monitorExecutor.isShutdown }?.let {
            Log.e("SingBoxPlatform", "interface dispatcher failed", it)
        }
    }

    /**
     * Networks whose interface java.net cannot resolve are dropped. The MTU falls back to 1500 if
     * it cannot be read.
     */
    private fun physicalInterfaces(): List<LibboxNetworkInterface> =
        physicalNetworks().mapNotNull { (_, capabilities, linkProperties) ->
            val interfaceName = linkProperties.interfaceName ?: return@mapNotNull null
            val rawInterface = runCatching { NetworkInterface.getByName(interfaceName) }.getOrNull()
                ?: return@mapNotNull null
            LibboxNetworkInterface().apply {
                name = interfaceName
                index = rawInterface.index
                mtu = runCatching { rawInterface.mtu }.getOrDefault(1500)
                // libbox interface types: 0 wifi, 1 cellular, 2 ethernet, 3 other
                type = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
                dnsServer = ListStringIterator(
                    linkProperties.dnsServers
                        .mapNotNull { it.hostAddress }
                )
                addresses = ListStringIterator(
                    rawInterface.interfaceAddresses.mapNotNull { address ->
                        val host = address.address?.hostAddress?.substringBefore('%')
                        host?.let { "$it/${address.networkPrefixLength}" }
                    }
                )
                flags = buildInterfaceFlags(rawInterface, capabilities)
                metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            }
        }

    /**
     * Requires capabilities, INTERNET and NOT_VPN, which excludes this app's own tunnel, plus link
     * properties with a non-blank interface name.
     */
    private fun physicalNetworks(): List<Triple<Network, NetworkCapabilities, LinkProperties>> =
        connectivity.allNetworks.mapNotNull { network ->
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            ) return@mapNotNull null
            val linkProperties = connectivity.getLinkProperties(network) ?: return@mapNotNull null
            if (linkProperties.interfaceName.isNullOrBlank()) null
            else Triple(network, capabilities, linkProperties)
        }

    /**
     * Transport sets the base score: ethernet 400, Wi-Fi 300, cellular 200, others 100. Validation
     * adds 1000, so any validated network (at least 1100) outranks every unvalidated one (at most
     * 500).
     */
    private fun networkScore(capabilities: NetworkCapabilities): Int {
        var score = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 400
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 300
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 200
            else -> 100
        }
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) score += 1_000
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)) score += 100
        return score
    }

    /**
     * UP and RUNNING come from the internet capability rather than from the interface itself. If a
     * java.net query fails, that flag is simply left unset.
     */
    private fun buildInterfaceFlags(
        networkInterface: NetworkInterface,
        capabilities: NetworkCapabilities
    ): Int {
        var flags = 0
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
        }
        if (runCatching { networkInterface.isLoopback }.getOrDefault(false)) {
            flags = flags or OsConstants.IFF_LOOPBACK
        }
        if (runCatching { networkInterface.isPointToPoint }.getOrDefault(false)) {
            flags = flags or OsConstants.IFF_POINTOPOINT
        }
        if (runCatching { networkInterface.supportsMulticast() }.getOrDefault(false)) {
            flags = flags or OsConstants.IFF_MULTICAST
        }
        return flags
    }
}
