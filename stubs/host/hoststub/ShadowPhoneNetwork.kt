// Test-scope stand-in for the phone's network: Robolectric's ConnectivityManager knows no network with internet
// access. This shadow of it puts the phone online on one Wi-Fi network (INTERNET, NOT_VPN, VALIDATED) whose link
// is a real interface of this machine, and tells each network callback that registers for it that it is
// available, as the system does.
package hoststub

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import java.net.NetworkInterface
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@Implements(ConnectivityManager::class)
class ShadowPhoneNetwork : ShadowConnectivityManager() {
    private val wifi = ShadowNetwork.newInstance(WIFI_NET_ID)
    private val capabilities = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        for (capability in listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
        )) shadowOf(it).addCapability(capability)
    }

    init {
        val info = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
        )
        clearAllNetworks()
        addNetwork(wifi, info)
        setActiveNetworkInfo(info)
        setNetworkCapabilities(wifi, capabilities)
        // The machine's first interface that is up, other than loopback where there is another.
        val link = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp }.minBy { it.isLoopback }
        setLinkProperties(wifi, LinkProperties().apply { interfaceName = link.name })
    }

    @Implementation
    override fun registerNetworkCallback(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback, handler: Handler?) {
        super.registerNetworkCallback(request, callback, handler)
        if (request.canBeSatisfiedBy(capabilities)) {
            (handler ?: Handler(Looper.getMainLooper())).post { callback.onAvailable(wifi) }
        }
    }

    private companion object {
        const val WIFI_NET_ID = 100
    }
}
