package com.jetbrains.toolbox.jbclient.clientLink

import com.jetbrains.toolbox.gateway.ToolCounterpart
import java.net.URI

/**
 * Keeps the links with the JetBrains Client instances, each under its uid.
 */
interface JBClientConnectionHandleManager {
  fun createConnectionHandle(info: JBClientCreationInfo): JBClientConnectionHandle

  /** The link whose join link carries the [fingerprint], if any. */
  fun findConnectionByFingerprint(fingerprint: String?): JBClientConnectionHandle?

  fun getConnectionHandle(uid: String?): JBClientConnectionHandle?
}

/**
 * What a new link with a JetBrains Client instance starts from: its [uid], the URI the client is
 * launched with ([localAgentConnectionUri]), the backend's join link ([backendConnectionUri]) and the
 * client [version].
 */
data class JBClientCreationInfo(
  val uid: String,
  val localAgentConnectionUri: URI,
  val backendConnectionUri: URI,
  val version: ToolCounterpart.IntelliJToolCounterpart,
)
