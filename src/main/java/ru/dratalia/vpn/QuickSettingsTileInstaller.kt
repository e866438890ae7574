/*
 * Asks the system to add the ProOn tile to Quick Settings and reports the outcome in a toast.
 * Before Android 13, or when no StatusBarManager is available, it only shows a long toast asking
 * the user to add the tile manually.
 */
package ru.dratalia.vpn

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import android.widget.Toast

object QuickSettingsTileInstaller {
    fun request(context: Context) {
        // requestAddTileService exists only from API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(
                context,
                QuickTileLocalization.string(context, R.string.quick_settings_tile_add_manually),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val statusBarManager = context.getSystemService(StatusBarManager::class.java) ?: run {
            Toast.makeText(
                context,
                QuickTileLocalization.string(context, R.string.quick_settings_tile_add_manually),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // The result callback runs on the main executor, so the toast is shown from the main
        // thread. Any result code other than the three known ones maps to the manual-add message.
        statusBarManager.requestAddTileService(
            ComponentName(context, ProOnTileService::class.java),
            QuickTileLocalization.string(context, R.string.quick_settings_tile_label),
            Icon.createWithResource(context, R.drawable.ic_qs_proon),
            context.mainExecutor
        ) { result ->
            val messageRes = when (result) {
                StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ->
                    R.string.quick_settings_tile_added

                StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED ->
                    R.string.quick_settings_tile_already_added

                StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED ->
                    R.string.quick_settings_tile_not_added

                else -> R.string.quick_settings_tile_add_manually
            }
            // Only the manual-add message gets the long duration, which matches the two
            // early-return toasts.
            Toast.makeText(
                context,
                QuickTileLocalization.string(context, messageRes),
                if (messageRes == R.string.quick_settings_tile_add_manually) Toast.LENGTH_LONG
                else Toast.LENGTH_SHORT
            ).show()
        }
    }
}
