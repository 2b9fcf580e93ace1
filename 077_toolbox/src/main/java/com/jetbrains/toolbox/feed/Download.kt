/*
 * Obtains an account token for an Authenticator by picking the enterprise or JetBrains account
 * store from its source and tokenType. Both public functions share one lookup: getToken turns any
 * failure into a logged null, while getAuthHeaderIfRequired lets failures propagate and returns
 * the token's authorization header.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

/**
 * Only two pairs are accepted, enterprise with access_token and jetbrains_account with id_token;
 * any other source or tokenType throws.
 */
private suspend fun Authenticator.getTokenOrThrow(accountManager: AccountManager): SecureAccountToken {
  return when (source) {
    "enterprise" -> when (tokenType) {
      "access_token" -> accountManager.enterprise.let {
        // Takes the first enterprise account in the list; an empty list throws RuntimeException.
        val account = it.accounts.value.firstOrNull() as ToolboxEnterpriseAccount? ?: throw RuntimeException("No active account")
        it.getToken(account.id) as OAuthSecureToken
      }
      else -> error("Unsupported tokenType $tokenType")
    }
    "jetbrains_account" -> when (tokenType) {
      "id_token" -> accountManager.jba.let {
        // Uses the currently active JetBrains account; none active throws.
        val account = it.activeAccount.value ?: throw RuntimeException("No active JetBrains account")
        it.getToken(account.id)
      }
      else -> error("Unsupported tokenType $tokenType")
    }
    else -> throw RuntimeException("Unexpected Authenticator: $this")
  }
}

suspend fun Authenticator.getToken(accountManager: AccountManager): SecureAccountToken? {
  return try {
    getTokenOrThrow(accountManager)
  } catch (t: Throwable) {
    // Rethrows if the coroutine was cancelled, so cancellation is not swallowed into a null
    // result.
    coroutineContext.ensureActive()
    Logger.warn(t, "Failed to get token for $this")
    null
  }
}

@Suppress("unused")
suspend fun Authenticator.getAuthHeaderIfRequired(accountManager: AccountManager): String? {
  return getTokenOrThrow(accountManager).authorizationHeader
}
