/*
 * Checks SupportChatEngine's local chat. send trims the user's text and answers with a canned
 * reply that depends on the message's language and topic. load returns the persisted history, and
 * clear resets it to the two welcome messages. The test clears first under its own client id, so
 * history left by earlier runs does not shift the expected roles.
 */
package ru.dratalia.vpn.core.support

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportChatEngineTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun sendRepliesPersistsAndClears() = runBlocking {
        val client = "client-send"
        SupportChatEngine.clear(context, client)
        val sent = SupportChatEngine.send(context, "  Проблема с оплатой ", client)
        assertEquals("Проблема с оплатой", sent.userMessage.text)
        assertTrue(sent.agentMessage!!.text.startsWith("Проверьте статус в чеке"))
        val english = SupportChatEngine.send(context, "How do I cancel renewal?", client)
        assertTrue(english.agentMessage!!.text.startsWith("Open Settings"))
        val stored = SupportChatEngine.load(context, client)
        // Two welcome agent messages come first, then a user and agent pair for each send: six
        // roles in this order.
        assertEquals(listOf("agent", "agent", "user", "agent", "user", "agent"), stored.map { it.role })
        SupportChatEngine.clear(context, client)
        assertEquals(listOf("welcome-1", "welcome-2"), SupportChatEngine.load(context, client).map { it.id })
    }

    @Test fun visibleMessagesHideNoiseAndIds() {
        val shown = SupportChatEngine.visibleMessages(
            listOf(
                msg("operator", "Auto support reply: user_id=42 Pru Hub поможет"),
                msg("agent", "Traceback: boom"),
                msg("system", "internal"),
            ),
        )
        // Only the operator line remains. It is shown with role agent, its automatic prefix and
        // user_id are removed, and the name in it is replaced. The traceback and system lines are
        // hidden.
        assertEquals(listOf("agent" to "ProON поможет"), shown.map { it.role to it.text })
    }

    private fun msg(role: String, text: String) = ru.dratalia.vpn.core.model.SupportMessage("1", role, text, "t")
}
