package com.jetbrains.toolbox.enterprise

/**
 * Answers an IDE's authentication request (`--enterprise-auth-token`) with the token of the active
 * Enterprise account.
 */
interface EnterpriseIntelliJAuthManager {
  suspend fun handleCommand(request: EnterpriseIntelliJAuthRequest)

  suspend fun grabEnterpriseToken(requireNew: Boolean): EnterpriseIntelliJAuthResponse
}
