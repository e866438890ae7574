package ru.dratalia.vpn.core.state

import kotlinx.coroutines.flow.update

import ru.dratalia.vpn.core.model.AccountCheckoutException
import ru.dratalia.vpn.core.model.AccountCheckoutPolicy
import ru.dratalia.vpn.core.model.AccountPurchaseSelection

/** Fetches a quote for the selection and publishes it only if it still matches that selection. */
internal suspend fun AccountCheckoutController.applyQuote(selection: AccountPurchaseSelection) {
    val quote = api().accountQuote(selection)
    // A mismatched quote is never published; the 409 leaves the previously shown quote in place
    // and reports the conflict.
    if (!AccountCheckoutPolicy.quoteMatches(quote, selection)) {
        throw AccountCheckoutException(code = "commercial_quote_changed", status = 409)
    }
    _ui.update { it.copy(quote = quote) }
}
