package com.jetbrains.toolbox.enterprise

/**
 * An IDE's request, on the command line, for a JetBrains IDE Services token: the IDE's [token]
 * identifies it, and the answer goes to [callbackUrl] with [callbackToken]; [requireNew] asks for
 * a new token rather than the cached one.
 */
data class EnterpriseIntelliJAuthRequest(
  val token: String,
  val callbackUrl: String,
  val callbackToken: String,
  val requireNew: Boolean,
)
