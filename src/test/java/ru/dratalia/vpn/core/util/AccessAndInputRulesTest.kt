/*
 * Pins the rules of EmailInputCheck and SubscriptionAccessPolicy against a fixed clock. now is a
 * set instant, and later and earlier lie one minute on either side of it, so expiry comparisons
 * never depend on real time.
 */
package ru.dratalia.vpn.core.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class AccessAndInputRulesTest {
    private val now = Date(1_000_000_000_000)
    private val later = Date(now.time + 60_000)
    private val earlier = Date(now.time - 60_000)

    @Test
    fun emailInputReportsSpacesBeforeMissingAt() {
        // Blank input reports no problem. Spaces are reported before a missing at sign, and
        // surrounding spaces are trimmed first.
        assertNull(EmailInputCheck.problem("  "))
        assertEquals(EmailInputProblem.HAS_SPACES, EmailInputCheck.problem("a b"))
        assertEquals(EmailInputProblem.MISSING_AT, EmailInputCheck.problem("user.example"))
        assertNull(EmailInputCheck.problem(" user@mail.example "))
    }

    @Test
    fun explicitSubscriptionFlagWinsOverExpiry() {
        // An explicit false flag denies access even with a future expiry. With a null flag the
        // expiry decides, and a missing expiry denies.
        assertFalse(SubscriptionAccessPolicy.isActive(false, later, now))
        assertTrue(SubscriptionAccessPolicy.isActive(null, later, now))
        assertFalse(SubscriptionAccessPolicy.isActive(null, earlier, now))
        assertFalse(SubscriptionAccessPolicy.isActive(null, null, now))
    }

    @Test
    fun nativeExpiryGrantsAccessOnlyWithLocations() {
        // A future third-argument expiry grants access despite a false flag only when the fourth
        // argument is true.
        assertTrue(SubscriptionAccessPolicy.isEffectivelyActive(false, null, later, true, now))
        assertFalse(SubscriptionAccessPolicy.isEffectivelyActive(false, null, later, false, now))
        assertFalse(SubscriptionAccessPolicy.isEffectivelyActive(null, null, earlier, true, now))
        // Text that does not parse as a date gives null.
        assertNull(SubscriptionAccessPolicy.nativeExpiry("not a date"))
    }
}
