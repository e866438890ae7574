// Test-scope stand-in for the system's service manager: Robolectric records startService,
// startForegroundService and stopService but runs no service. This shadow of ContextImpl records
// them as usual and then, on the main looper, runs them: it creates each service once, delivers
// onStartCommand, and destroys it on stopService or after it stopped itself for its last start.
package hoststub

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

@Implements(className = ShadowContextImpl.CLASS_NAME)
class ShadowServiceHost : ShadowContextImpl() {
    @Implementation
    override fun startService(service: Intent): ComponentName? = super.startService(service).also { schedule() }

    @Implementation
    override fun startForegroundService(service: Intent): ComponentName? =
        super.startForegroundService(service).also { schedule() }

    @Implementation
    override fun stopService(name: Intent): Boolean = super.stopService(name).also { schedule() }

    companion object {
        private class Running(val controller: ServiceController<out Service>, var lastStartId: Int)

        private val running = HashMap<String, Running>()
        private var application: Any? = null
        private var startId = 0
        private var pumping = false
        private var again = false

        private fun schedule() {
            Handler(Looper.getMainLooper()).post { pump() }
        }

        /**
         * Runs every recorded start and stop; call on the main thread. Creating, starting and destroying a service
         * idle the main looper, which may run a pump already posted: that one only asks this one to go round again.
         */
        fun pump() {
            if (pumping) {
                again = true
                return
            }
            pumping = true
            try {
                do {
                    again = false
                    pumpOnce()
                } while (again)
            } finally {
                pumping = false
            }
        }

        @Suppress("UNCHECKED_CAST")
        private fun pumpOnce() {
            val app = RuntimeEnvironment.getApplication()
            if (app !== application) {
                running.clear()
                application = app
            }
            val shadowApp = shadowOf(app)
            running.entries.removeIf { (_, service) ->
                val shadow = shadowOf(service.controller.get())
                val stopped = shadow.isStoppedBySelf &&
                    (shadow.stopSelfId == 0 || shadow.stopSelfId == service.lastStartId)
                if (stopped) service.controller.destroy()
                stopped
            }
            while (true) {
                val intent = shadowApp.nextStoppedService ?: break
                running.remove(intent.component?.className)?.controller?.destroy()
            }
            while (true) {
                val intent = shadowApp.nextStartedService ?: break
                val name = intent.component?.className ?: continue
                val service = running.getOrPut(name) {
                    Running(Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create(), 0)
                }
                service.lastStartId = ++startId
                service.controller.withIntent(intent).startCommand(0, service.lastStartId)
            }
        }
    }
}
