package com.jetbrains.app.daemon.endpoints.authn.client

import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNAccount
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNGlobalTokenRequest
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNOrganization
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNTokenRequest
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNTokenResponse

/**
 * Embedded daemon AuthN API.
 */
interface DaemonAuthNApi {

  /** Returns the active account, or null when there is none. */
  suspend fun session(): AuthNAccount?

  /**
   * Starts a login and returns the resolved account, or null when none
   * becomes available.
   */
  suspend fun login(configurable: Boolean?): AuthNAccount?

  /** Sign out the active account. */
  suspend fun logout()

  /** List organizations visible to the signed-in account. */
  suspend fun organizations(): List<AuthNOrganization>

  /**
   * Requests an access token for the given request.
   */
  suspend fun token(request: AuthNTokenRequest): AuthNTokenResponse

  /**
   * Requests a global token for the given request.
   */
  suspend fun globalToken(request: AuthNGlobalTokenRequest): AuthNTokenResponse
}
