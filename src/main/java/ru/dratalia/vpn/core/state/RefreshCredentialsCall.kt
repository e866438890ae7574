package ru.dratalia.vpn.core.state

import kotlin.jvm.internal.Ref

/** Runs the credential refresh for the given revision, using the shared access token holder. */
internal suspend fun VpnAppState.refreshCredentialsCall(revision: Long, access: Ref.ObjectRef<String>): Boolean =
    refreshCredentials(revision, access)
