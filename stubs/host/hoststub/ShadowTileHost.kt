// Test-scope stand-in for the system UI behind a Quick Settings tile: Robolectric's TileService has
// no system connection, so startActivityAndCollapse(PendingIntent) reaches nothing. This shadow sends
// the PendingIntent, as the system UI would after collapsing the panel.
package hoststub

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class ShadowTileHost : ShadowTileService() {
    @Implementation
    fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        pendingIntent.send()
    }
}
