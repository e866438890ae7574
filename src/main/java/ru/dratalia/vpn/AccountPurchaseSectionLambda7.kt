/*
 * Wraps a call to accountPurchaseSectionLambda as a no-argument function object, passing along the
 * captured scope, model, code, index and state.
 */
package ru.dratalia.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AccountPurchaseSectionLambda7(
  private val scope: CoroutineScope,
  private val model: VpnViewModel,
  private val code: String,
  private val index: Int,
  private val state: MutableState<*>,
) : () -> Any? {
  override fun invoke(): Any? =
      accountPurchaseSectionLambda(scope, model, code, index, state)
}
