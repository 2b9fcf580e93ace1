package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.StateFlow

/**
 * The JetBrains Account provider; one account at a time is kept.
 */
interface JetBrainsAccountProvider : AccountProvider<JetBrainsAccount> {
  val activeAccount: StateFlow<JetBrainsAccount?>

  /**
   * The URL that starts a login in the browser; with [manual], the page shows a token to paste
   * instead of calling back.
   */
  fun initiateLogin(manual: Boolean = false): String

  /**
   * Logs in with an authorization token handed over by an IDE; false when it can't be used.
   */
  suspend fun tryHandleIDEToken(ideToken: String): Boolean

  /**
   * Makes [account] the active account with the given [authorization].
   */
  suspend fun handleCredentials(account: JetBrainsAccount, authorization: String)
}
