/*
 * Builds the callbacks for awaitPaymentAccess: the account must still match both revision and
 * owner, and a one-second delay serves as the pause.
 */
package ru.dratalia.vpn.core.state

import kotlinx.coroutines.delay

internal suspend fun VpnAppState.finalizePaymentReady(revision: Long, owner: String): Boolean =
    awaitPaymentAccess(
        isCurrentAccount = { revision == authRevision && _user.value?.userId == owner },
        checkAccess = {
            if (restoreAccountProfile() && _user.value?.userId == owner && hasActiveDrataLiaSubscription) {
                nativeConfig()
                refreshLocations()
                // Access counts as ready only when the refresh leaves at least one location.
                _locations.value.isNotEmpty()
            } else {
                false
            }
        },
        pause = { delay(1_000L) },
    )
