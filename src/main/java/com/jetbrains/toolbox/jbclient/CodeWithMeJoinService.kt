package com.jetbrains.toolbox.jbclient

import java.net.URI

/**
 * Joins Code With Me sessions with the JetBrains Client.
 */
interface CodeWithMeJoinService {
  /**
   * Joins the session of [joinLink].
   */
  suspend fun join(joinLink: URI)

  /**
   * Joins the session [sessionId] held by the IDE Services server at [baseUrl], with its
   * [authorization].
   */
  suspend fun joinCwme(baseUrl: String, authorization: String, sessionId: String)
}
