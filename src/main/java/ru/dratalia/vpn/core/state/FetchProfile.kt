package ru.dratalia.vpn.core.state

import ru.dratalia.vpn.core.model.UserProfile

/** Fetches the current user's profile from the API. */
internal suspend fun VpnAppState.fetchProfile(): UserProfile = api.me()
