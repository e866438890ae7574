// Test-scope stand-in for the TUN device: Robolectric has no VPN system service, so
// VpnService.Builder.establish() yields no descriptor there. This shadow returns a descriptor on a
// temporary file that the app can hold and close; no packets pass through it.
package hoststub

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val device = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
