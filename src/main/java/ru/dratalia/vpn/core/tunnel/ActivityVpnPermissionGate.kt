/*
 * Asks for the system VPN consent through an activity and suspends until the user answers. When
 * VpnService.prepare returns null, consent already exists and no dialog is shown; otherwise the
 * launcher registered at construction shows it, and its callback resumes the waiting caller.
 */
package ru.dratalia.vpn.core.tunnel

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

class ActivityVpnPermissionGate(
    private val activity: ComponentActivity,
) : VpnPermissionGate {
    /**
     * Holds at most one waiting caller; a new request cancels the previous one.
     */
    private var pending: CancellableContinuation<Boolean>? = null
    private val launcher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cont = pending
            pending = null
            cont?.resume(result.resultCode == Activity.RESULT_OK)
        }

    override suspend fun ensureGranted(): Boolean {
        val intent = VpnService.prepare(activity) ?: return true
        return suspendCancellableCoroutine { cont ->
            pending?.cancel()
            pending = cont
            // Clears the slot only if it still holds this continuation, so cancelling an older
            // request cannot wipe a newer one.
            cont.invokeOnCancellation { if (pending === cont) pending = null }
            launcher.launch(intent)
        }
    }
}
