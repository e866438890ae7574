/*
 * Walks the Mode tab: picking routing and masking choices, turning on a catalog site, and adding
 * custom domains, including lowercasing and rejecting a non-domain.
 */
package ru.dratalia.vpn

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class ModeTest : ScreenTest() {
    /**
     * Routing choices are matched as selectable nodes with the title, so the same words in plain
     * text elsewhere are not taken.
     */
    private fun row(title: String) = see(hasText(title) and isSelectable())

    @Test fun modeMaskingSitesAndCustomDomains() {
        launch()
        tap("Режим")
        tap("Обычный VPN")
        row("Обычный VPN").assertIsSelected()
        tap("Маскировка")
        tap("Стандарт")
        see("Максимальная скорость. Для открытых сетей без блокировок.")
        val tiktok = ui.onAllNodes(isToggleable())[1] // the catalog's second site, off at first
        tiktok.performScrollTo().performClick().assertIsOn()
        // Turning a site on switches routing to By sites even though Обычный VPN was picked just
        // before.
        row("По сайтам").assertIsSelected()
        see(hasSetTextAction()).performTextInput("Example.ORG")
        tap(hasContentDescription("Добавить"))
        // The domain is lowercased when added: Example.ORG is listed as example.org.
        see("example.org")
        see(hasSetTextAction()).performTextInput("not a domain")
        tap(hasContentDescription("Добавить"))
        see("Укажите домен, например twitch.tv")
    }
}
