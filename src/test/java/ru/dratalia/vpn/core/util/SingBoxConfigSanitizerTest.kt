/*
 * Checks SingBoxConfigSanitizer on a feed that mixes a vless proxy, a direct outbound, an exec
 * outbound and a socks inbound listening on all interfaces. Untrusted sanitizing keeps the proxy
 * and direct outbounds, adds block, and replaces the inbounds with a single tun at VPN_MTU; it
 * keeps the route's final. A config with no proxy is refused. The trusted sites plan sends only
 * the listed domains through the proxy and everything else direct.
 */
package ru.dratalia.vpn.core.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SingBoxConfigSanitizerTest {
    private fun config(text: String) = Json.parseToJsonElement(text).jsonObject

    private val feed = config(
        """{"outbounds":[
            {"type":"vless","tag":"de","server":"de.nodes.example","server_port":443,"uuid":"u"},
            {"type":"direct","tag":"direct"},
            {"type":"exec","tag":"evil"}],
           "route":{"final":"de"},
           "inbounds":[{"type":"socks","listen":"0.0.0.0","listen_port":1080}]}""",
    )

    /**
     * Lists outbound tags in order; the test fails on any outbound without a tag.
     */
    private fun tags(result: JsonObject) =
        result["outbounds"]!!.jsonArray.map { it.jsonObject["tag"]!!.jsonPrimitive.content }

    @Test
    fun untrustedConfigKeepsOnlyProxiesAndOwnTunInbound() {
        val result = SingBoxConfigSanitizer.sanitizeUntrusted(feed)
        // exec is dropped, and block is added after the outbounds that are kept.
        assertEquals(listOf("de", "direct", "block"), tags(result))
        val inbound = result["inbounds"]!!.jsonArray.single().jsonObject
        assertEquals("tun", inbound["type"]!!.jsonPrimitive.content)
        // Compared as text because jsonPrimitive.content gives the number as a string.
        assertEquals(SingBoxConfigSanitizer.VPN_MTU.toString(), inbound["mtu"]!!.jsonPrimitive.content)
        assertEquals("de", result["route"]!!.jsonObject["final"]!!.jsonPrimitive.content)
    }

    @Test
    fun configWithoutProxyIsRefused() {
        assertThrows(IllegalArgumentException::class.java) {
            SingBoxConfigSanitizer.sanitizeUntrusted(config("""{"outbounds":[{"type":"direct","tag":"x"}]}"""))
        }
    }

    @Test
    fun sitesPlanNeedsADomainAndRoutesOnlyThemThroughProxy() {
        // A list whose only entry is blank is refused when the policy is built.
        assertThrows(IllegalArgumentException::class.java) { TrustedRoutingPolicy.sites(listOf("  ")) }
        val result = SingBoxConfigSanitizer.sanitizeForTrustedLocalPlan(feed, TrustedRoutingPolicy.sites(listOf("Example.COM")))
        val route = result["route"]!!.jsonObject
        // The domain appears lower-cased in the route, and final becomes direct, so unlisted
        // traffic bypasses the proxy.
        assertTrue(route.toString().contains("example.com"))
        assertEquals("direct", route["final"]!!.jsonPrimitive.content)
    }
}
