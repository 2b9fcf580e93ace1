package com.jetbrains.toolbox.jbclient.model

import com.jetbrains.toolbox.gateway.ToolCounterpart
import java.net.URI

/**
 * What the JetBrains Client needs to join a session: its version, the join link and, when the
 * session gives one, a one-time token.
 */
data class ClientJoinData(
  val version: ToolCounterpart.IntelliJToolCounterpart,
  val joinLink: URI,
  val token: String?,
)
