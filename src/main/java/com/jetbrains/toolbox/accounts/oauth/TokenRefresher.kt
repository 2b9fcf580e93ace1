package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.accounts.SecureAccountToken

/**
 * Gets a new token of [account] in exchange for its [previousToken].
 */
fun interface TokenRefresher<A : Account, SAT : SecureAccountToken> {
  suspend fun refresh(account: A, previousToken: SAT): LookupResult<SAT>
}
