/*
 * Emits a LoggedOut auth event for the given account on the provider's flow; a null account emits
 * nothing.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.CoroutineScope

internal class AccountProviderImplLogout2(
  private val account: Account?,
  private val provider: AccountProviderImpl,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    account?.let {
      provider._authEvent.emit(AuthEvent.LoggedOut(provider, it))
    }
  }
}
