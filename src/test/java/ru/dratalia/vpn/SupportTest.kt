/*
 * Goes through the support tab: it copies the diagnostics to the clipboard, then sends a chat
 * message and waits for the stub's reply acknowledging ticket number 1.
 */
package ru.dratalia.vpn

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Test

class SupportTest : ScreenTest() {
    @Test fun chatSendAndReplyAndDiagnosticsCopied() {
        signIn()
        launch()
        tap("Поддержка")
        tap("Скопировать диагностику")
        see("Диагностика скопирована. Отправьте её в поддержку")
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // The diagnostics must include the version name with its code; the clip text serves as the
        // failure message.
        assertTrue(clip.toString(), clip.contains("1.2.3 (18)"))
        tap("Чат в приложении")
        see(hasSetTextAction()).performTextInput("Не открываются сайты")
        tap("Отправить")
        see("Не открываются сайты")
        see("Обращение №1 получено", substring = true)
    }
}
