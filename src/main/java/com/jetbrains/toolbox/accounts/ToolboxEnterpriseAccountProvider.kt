package com.jetbrains.toolbox.accounts

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow

/**
 * The provider of IDE Services accounts.
 */
interface ToolboxEnterpriseAccountProvider : AccountProvider<ToolboxEnterpriseAccount> {
  /**
   * The account of the server the machine config names, if one is logged in.
   */
  val activeAccount: StateFlow<ToolboxEnterpriseAccount?>

  /**
   * Completes once the stored accounts have been loaded.
   */
  val accountLoaded: Deferred<Unit>

  /**
   * The URL that starts a login to the server of [config]; [landingAction] overrides what is shown
   * after it.
   */
  fun initiateLogin(config: TbeMachineConfig, landingAction: AuthLandingAction? = null): String

  /** Expires the session of the active account at once. */
  fun expireActiveSession()

  /** Logs in to the connected organization's server at [baseUrl] with a token obtained elsewhere (an IDE's). */
  suspend fun handleExternalLogin(baseUrl: String, token: OAuthSecureToken)
}
