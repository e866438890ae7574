/*
 * Forwards typed text unchanged to the view model's support-message sender.
 */
package ru.dratalia.vpn

private suspend fun sendTypedMessage(model: VpnViewModel, text: String) {
    model.sendSupportMessage(text)
}
