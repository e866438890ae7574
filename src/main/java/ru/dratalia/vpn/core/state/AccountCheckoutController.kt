/*
 * Drives an account purchase checkout from quote to payment confirmation and exposes progress as
 * one StateFlow of AccountCheckoutUi. The pending selection is saved as JSON through saveRecord,
 * so load can restore it for the same user and refresh a started purchase from the server. The
 * usual order is load, quote, start, then followPayment or status until settle sees a paid or
 * terminal unpaid result. reset discards a purchase that was never started or has a final outcome.
 * Server failures are turned into an error message, a reauthentication request or elsewhere flags
 * by runCatching.
 */
package ru.dratalia.vpn.core.state

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import ru.dratalia.vpn.core.api.ApiClient
import ru.dratalia.vpn.core.model.AccountCheckoutException
import ru.dratalia.vpn.core.model.AccountCheckoutPolicy
import ru.dratalia.vpn.core.model.AccountProcessingResult
import ru.dratalia.vpn.core.model.AccountPurchaseResult
import ru.dratalia.vpn.core.model.AccountPurchaseSelection
import ru.dratalia.vpn.core.model.PendingAccountPurchase

/**
 * Dependencies are passed as functions, so the client and the user id are read again on every call
 * rather than captured once.
 */
class AccountCheckoutController(
    private val api: () -> ApiClient,
    private val currentUserId: () -> String?,
    private val loadRecord: suspend () -> String?,
    private val saveRecord: suspend (String?) -> Unit,
    private val onPaid: suspend () -> Unit,
) {
    /**
     * Unknown keys are ignored when decoding stored records, defaults are written out, and null
     * properties are left out of the encoded JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }
    private val mutex = Mutex()
    private val _ui = MutableStateFlow(AccountCheckoutUi())
    val ui: StateFlow<AccountCheckoutUi> = _ui.asStateFlow()
    /**
     * Action to repeat after reauthentication. runCatching sets it and afterReauthentication
     * clears it.
     */
    private var retry: (suspend () -> Unit)? = null

    suspend fun load() = guarded {
        val userId = currentUserId()
        if (userId == null) {
            _ui.value = AccountCheckoutUi(loaded = true)
            return@guarded
        }
        // A stored record is dropped if it fails to parse, belongs to another user or fails the
        // policy check, so load starts fresh instead of failing.
        val stored = loadRecord()
            ?.let { runCatching { json.decodeFromString(PendingAccountPurchase.serializer(), it) }.getOrNull() }
            ?.takeIf { it.userId == userId && AccountCheckoutPolicy.validSelection(it.selection) }
        // Any failure other than cancellation leaves options null. Checkout still counts as
        // available if a started purchase was restored.
        val options = try {
            api().accountPaymentOptions()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
        _ui.value = AccountCheckoutUi(
            loaded = true,
            available = options?.ready == true || stored?.started == true,
            options = options,
            pending = stored,
        )
        // A restored started purchase is refreshed at once, so its paid or unpaid state is
        // current.
        if (stored?.started == true) status()
    }

    suspend fun quote(tariffId: String, method: String, months: Int, acknowledgeSeparate: Boolean = false): Unit = guarded {
        val userId = currentUserId() ?: return@guarded fail("commercial_auth_required")
        // Once a purchase is started its selection is fixed, and new quotes are ignored until
        // reset.
        if (_ui.value.started) return@guarded
        // Keep the request id of an unchanged selection so the server sees the same purchase intent
        val reuse = _ui.value.pending?.takeIf {
            it.selection.tariffId == tariffId && it.selection.paymentMethod == method &&
                it.selection.periodMonths == months
        }?.selection
        // Quoting the same tariff, method and months twice keeps the first requestId. Changing any
        // of the three generates a new one.
        val selection = AccountPurchaseSelection(reuse?.requestId ?: AccountCheckoutPolicy.newRequestId(), tariffId, method, false, months, if (acknowledgeSeparate) true else null)
        if (!AccountCheckoutPolicy.validSelection(selection)) return@guarded fail("commercial_request_invalid")
        val pending = PendingAccountPurchase(userId, selection, false)
        // The selection is saved before the network call, so it can be restored even if the quote
        // request fails.
        persist(pending)
        _ui.update { it.copy(pending = pending, quote = null, result = null, elsewhereValidUntil = null) }
        // The retry action repeats this quote with the same arguments after the user signs in
        // again.
        run({ quote(tariffId, method, months, acknowledgeSeparate) }) {
            val quote = api().accountQuote(selection)
            _ui.update { it.copy(quote = quote) }
        }
    }

    suspend fun start(cancelPreviousRenewal: Boolean = false): String? = guardedValue {
        val userId = currentUserId() ?: return@guardedValue null
        val pending = _ui.value.pending ?: return@guardedValue null
        val quote = _ui.value.quote ?: return@guardedValue null
        // Start needs a quote that still matches the pending selection, owned by the current user
        // and not yet started. Otherwise it returns null without changing state.
        if (pending.userId != userId || pending.started || !AccountCheckoutPolicy.quoteMatches(quote, pending.selection)) return@guardedValue null
        val starting = pending.copy(started = true)
        // The started flag is persisted before the order call, so a lost response still leaves a
        // record that load and recover can find by its request id.
        persist(starting)
        _ui.update { it.copy(pending = starting, replacementRequired = false) }
        var url: String? = null
        val ok = runCatching({ start(cancelPreviousRenewal) }) {
            val result = api().accountOrder("start", pending.selection.requestId, cancelPreviousRenewal)
            val deeplink = result.result?.paymentDeeplink
                ?: throw AccountCheckoutException("purchase_response_invalid", 502)
            url = deeplink
            _ui.update { it.copy(result = result) }
            settle(result)
        }
        // The url is returned only when the whole block, settle included, succeeded.
        if (ok) url else null
    }

    suspend fun recover(): String? = guardedValue {
        val pending = _ui.value.pending
        if (pending?.started != true || pending.userId != currentUserId()) return@guardedValue null
        var url: String? = null
        runCatching({ recover() }) {
            val result = api().accountOrder("status", pending.selection.requestId)
            // The deeplink may come at the top level or inside the nested result. It is copied
            // into the nested result so the UI reads it from one place.
            val recovered = result.paymentDeeplink ?: result.result?.paymentDeeplink
                ?: throw AccountCheckoutException(NOT_RECOVERABLE, 502)
            url = recovered
            _ui.update { it.copy(result = result.copy(result = AccountProcessingResult(paymentDeeplink = recovered))) }
            settle(result)
        }
        url
    }

    suspend fun status() {
        val pending = _ui.value.pending
        if (pending?.started != true || pending.userId != currentUserId()) return
        run({ status() }) {
            val result = api().accountOrder("status", pending.selection.requestId)
            // A status response carrying another quote id is rejected, so it never replaces this
            // purchase's result.
            if (result.quoteId != pending.selection.requestId) throw AccountCheckoutException("purchase_response_invalid", 502)
            _ui.update { it.copy(result = result) }
            settle(result)
        }
    }

    suspend fun followPayment(keepGoing: () -> Boolean, sleep: suspend (Long) -> Unit) {
        if (!_ui.value.started || _ui.value.paid || _ui.value.terminalUnpaid) return
        _ui.update { it.copy(polling = true) }
        try {
            // Polls at most 40 times, pausing 3000 ms before each call except the first: 39
            // pauses, about 117 seconds of waiting. It stops early when keepGoing is false,
            // reauthentication is needed, or the purchase is paid, ends unpaid or is no longer
            // started.
            repeat(40) {
                if (it > 0) sleep(3_000)
                if (!keepGoing() || _ui.value.reauthRequired) return
                status()
                if (_ui.value.paid || _ui.value.terminalUnpaid || !_ui.value.started) return
            }
        } finally {
            _ui.update { it.copy(polling = false) }
        }
    }

    suspend fun afterReauthentication() {
        // The retry action is taken and cleared before it runs, so a second call cannot replay the
        // same action.
        val action = retry
        retry = null
        _ui.update { it.copy(reauthRequired = false, errorMessage = null) }
        action?.invoke()
    }

    suspend fun reset() = guarded {
        // A started purchase still waiting for payment cannot be discarded.
        if (_ui.value.started && !_ui.value.paid && !_ui.value.terminalUnpaid) return@guarded
        persist(null)
        _ui.update {
            it.copy(
                pending = null,
                quote = null,
                result = null,
                errorMessage = null,
                elsewhereValidUntil = null,
                replacementRequired = false,
            )
        }
    }

    fun clearError() = _ui.update { it.copy(errorMessage = null) }
    /**
     * openUrl is cleared only if it still equals the consumed value, so a newer URL is kept.
     */
    fun consumeOpenUrl(url: String) = _ui.update { if (it.openUrl == url) it.copy(openUrl = null) else it }

    /**
     * A terminal unpaid result clears both the saved record and the pending selection, so the next
     * quote gets a new request id.
     */
    private suspend fun settle(result: AccountPurchaseResult) {
        if (result.paid) onPaid()
        if (result.terminalUnpaid) {
            persist(null)
            _ui.update { it.copy(pending = null, quote = null) }
        }
    }

    private suspend fun persist(value: PendingAccountPurchase?) = saveRecord(value?.let { json.encodeToString(PendingAccountPurchase.serializer(), it) })
    private fun fail(code: String) {
        _ui.update { it.copy(errorMessage = AccountCheckoutPolicy.message(AccountCheckoutException(code, 400))) }
    }
    private suspend fun run(retryAction: suspend () -> Unit, block: suspend () -> Unit) {
        runCatching(retryAction, block)
    }
    /**
     * Returns true only if the block finished. busy stays set while the block runs, and
     * cancellation is rethrown so that coroutine cancellation still propagates.
     */
    private suspend fun runCatching(retryAction: suspend () -> Unit, block: suspend () -> Unit): Boolean {
        _ui.update { it.copy(busy = true, errorMessage = null) }
        return try {
            block()
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: AccountCheckoutException) {
            if (error.reauthenticationRequired) {
                // Remembered so the action can be repeated after the user signs in again
                retry = retryAction
                _ui.update { it.copy(reauthRequired = true) }
            } else if (error.elsewhere) {
                _ui.update { it.copy(elsewhereValidUntil = error.elsewhereValidUntil ?: "") }
            }
            // Elsewhere and replacement-consent errors are reported through their own fields
            // instead of as a general message.
            if (!error.elsewhere && !error.replacementConsent) _ui.update { it.copy(errorMessage = AccountCheckoutPolicy.message(error)) }
            false
        } catch (_: Exception) {
            // Any other exception is shown as a fixed connection-problem message.
            _ui.update { it.copy(errorMessage = "Нет связи с сервером оплаты. Проверьте интернет и повторите.") }
            false
        } finally {
            _ui.update { it.copy(busy = false) }
        }
    }
    // Skips the call while another checkout operation holds the lock
    private suspend fun guarded(block: suspend () -> Unit) {
        // An overlapping call returns at once without running, instead of waiting for the lock.
        if (mutex.isLocked) return
        mutex.lock()
        try { block() } finally { mutex.unlock() }
    }
    /**
     * Returns null when the call is skipped, which callers cannot tell apart from a refused
     * action.
     */
    private suspend fun <T> guardedValue(block: suspend () -> T?): T? {
        if (mutex.isLocked) return null
        mutex.lock()
        return try { block() } finally { mutex.unlock() }
    }

    private companion object {
        const val NOT_RECOVERABLE = "commercial_intent_not_recoverable"
    }
}
