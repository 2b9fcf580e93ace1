/*
 * Requests a token for the first listed JetBrains account and wraps it in a Result; any thrown
 * error, an empty account list included, becomes a failure.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.jba

private suspend fun fetchAuthToken(downloader: ApplicationFeedDownloader, jbAccounts: List<JetBrainsAccount>): Result<JetBrainsAccountSecureToken> {
  return try {
    val token = downloader.accountManager.jba.getToken(jbAccounts.first().id)
    Result.success(token)
  }
  catch (e: Throwable) {
    Result.failure(e)
  }
}
