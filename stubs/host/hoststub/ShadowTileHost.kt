// Test-scope stand-in for the system UI behind Quick Settings tiles: Robolectric's TileService has no system
// connection, so startActivityAndCollapse(PendingIntent) reaches nothing, and its StatusBarManager shows no "add
// tile" prompt, so requestAddTileService never answers. ShadowTileHost sends the PendingIntent, as the system UI
// would after collapsing the panel; ShadowTileAddPrompt keeps the prompt open until it is answered.
package hoststub

import android.app.PendingIntent
import android.app.StatusBarManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import android.service.quicksettings.TileService
import java.util.concurrent.Executor
import java.util.function.Consumer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStatusBarManager
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class ShadowTileHost : ShadowTileService() {
    @Implementation
    fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        pendingIntent.send()
    }
}

@Implements(StatusBarManager::class)
class ShadowTileAddPrompt : ShadowStatusBarManager() {
    @Implementation
    fun requestAddTileService(tile: ComponentName, label: CharSequence, icon: Icon, executor: Executor, callback: Consumer<Int>) {
        open = { added ->
            val result = if (added) StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED else StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED
            executor.execute { callback.accept(result) }
        }
    }

    companion object {
        private var open: ((Boolean) -> Unit)? = null

        /** Whether an "add tile" prompt waits for the user. */
        val isOpen: Boolean get() = open != null

        /** Answers the open prompt: the tile [added] or not. */
        fun answer(added: Boolean) {
            open?.also { open = null }?.invoke(added)
        }
    }
}
