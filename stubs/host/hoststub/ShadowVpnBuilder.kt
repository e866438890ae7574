// Test-scope stand-in for the TUN device: Robolectric has no VPN system service, so
// VpnService.Builder.establish() yields no descriptor there. This shadow returns a descriptor on a
// temporary file that the app can hold and close; no packets pass through it. The String forms of
// addAddress/addRoute/addDnsServer use Android's numeric-address parser, which the host JVM lacks;
// here they parse the literal with the JVM's InetAddress and call the InetAddress forms.
package hoststub

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val device = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
