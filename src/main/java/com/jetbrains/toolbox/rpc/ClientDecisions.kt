package com.jetbrains.toolbox.rpc

/**
 * The questions the client side of a handshake asks its user.
 */
interface ClientDecisions {
  /**
   * Another user, [userIdentity], is connected to the agent: may the connection take over?
   */
  suspend fun shouldKickUsersAndConnect(userIdentity: String): Boolean

  /**
   * The agent does not fit this client: may it quit (dropping [concurrentUserIdentity], if
   * someone is connected) so that a fitting one is deployed?
   */
  suspend fun shouldCloseAgentAndRedeploy(concurrentUserIdentity: String?): Boolean
}
