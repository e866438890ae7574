/*
 * Drives RealApiClient end to end against the BackendStub server. Each test signs in a new account
 * by e-mail code, then checks one of these: the profile, token refresh, the sing-box feed, device
 * slots or payment status. The client reads its bearer token through the lambda over the mutable
 * token field, so assigning token after sign-in or refresh changes what every later call sends.
 * Tests edit the stub's codes and accessTokens maps directly to expire a token or extend a paid
 * period without going through the API.
 */
package ru.dratalia.vpn.core.api

import backendstub.Backend
import backendstub.BackendStub
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dratalia.vpn.core.model.PayMethod
import ru.dratalia.vpn.core.util.ServerPing
import ru.dratalia.vpn.core.util.SingBoxFeedLocations

/** The app's own client against the backend stand-in, reached at https://service.example through the hosts setting. */
@RunWith(RobolectricTestRunner::class)
class RealApiClientBackendTest {
    /**
     * start() can return null, as when another process already serves it; requireNotNull then
     * fails construction of the test class with this message.
     */
    private val stub: Backend = requireNotNull(BackendStub.start()) { "another process serves the stand-in" }
    private var token: String? = null
    private val api = RealApiClient({ token })

    /**
     * Runs a suspend client call to completion on the test thread, so the steps of a test stay
     * strictly in order.
     */
    private fun <T> call(block: suspend RealApiClient.() -> T): T = runBlocking { api.block() }

    private fun failure(block: suspend RealApiClient.() -> Any?) = assertThrows(ApiException::class.java) { call(block) }

    /** Signs a new e-mail address in with the code the stand-in mailed; returns the refresh token. */
    private fun signIn(wrongCodeFirst: Boolean = false): String {
        // nanoTime makes each address new, so the confirmation below creates an account, which the
        // accountCreated assertion relies on.
        val email = "u${System.nanoTime()}@mail.example"
        call { requestEmailCode(email) }
        if (wrongCodeFirst) assertEquals("invalid_code", failure { confirmEmailCode(email, "12345x", "d-1") }.message)
        // The valid code is read back from the stub's record of mailed codes, keyed by address.
        val tokens = call { confirmEmailCode(email, stub.codes.getValue(email).code, "d-1") }
        assertEquals(true, tokens.accountCreated)
        token = tokens.accessToken
        return tokens.refreshToken
    }

    @Test fun signInByCodeGivesProfileWithoutSubscription() {
        signIn(wrongCodeFirst = true)
        assertEquals(false, call { me() }.hasActiveSubscription)
        assertEquals("Подписка неактивна или истекла", failure { vpnConfig() }.message)
    }

    @Test fun expiredAccessTokenIsRefreshed() {
        val refresh = signIn()
        // Moving only the access token's expiry to the epoch makes the stub answer 401, while the
        // refresh token still works.
        stub.accessTokens.getValue(token!!).expiresAt = Instant.EPOCH
        assertEquals(401, failure { me() }.code)
        token = call { refresh(refresh) }.accessToken
        assertEquals(false, call { me() }.hasActiveSubscription)
    }

    @Test fun paidAccountGetsFeedWithReachableLocations() {
        signIn()
        // A paid period 30 days ahead is what lets vpnConfig return a feed URL instead of the
        // inactive-subscription error.
        stub.accessTokens.getValue(token!!).account.expiresAt = Instant.now().plus(Duration.ofDays(30))
        val body = runBlocking { SingBoxFeedLocations.fetchBody(call { vpnConfig() }.singboxUrl!!, "hwid-1") }!!
        val locations = SingBoxFeedLocations.locationsFromFeedBody(body, nativeIds = true)
        assertEquals(listOf("de", "nl", "se"), locations.map { it.country })
        assertNotNull(runBlocking { ServerPing.tcpMs(locations[0].host!!, locations[0].port!!) })
    }

    @Test fun deviceBeyondTheSlotLimitIsRefused() {
        signIn()
        // Five distinct device ids are accepted; the sixth gets 403.
        repeat(5) { call { registerDevice("device-$it") } }
        assertEquals(403, failure { registerDevice("device-5") }.code)
    }

    @Test fun paymentStaysUnpaid() {
        signIn()
        val checkout = call { checkout("3m", PayMethod.CARD, "client-1", "d-1", autoRenew = false) }
        assertFalse(call { paymentStatus(checkout.paymentId) }.isSucceeded)
        assertEquals(false, call { me() }.hasActiveSubscription)
    }
}
