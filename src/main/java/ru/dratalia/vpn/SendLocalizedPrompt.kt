/*
 * Forwards a prompt unchanged to the view model's support-message sender.
 */
package ru.dratalia.vpn

private suspend fun sendLocalizedPrompt(model: VpnViewModel, prompt: String) {
    model.sendSupportMessage(prompt)
}
