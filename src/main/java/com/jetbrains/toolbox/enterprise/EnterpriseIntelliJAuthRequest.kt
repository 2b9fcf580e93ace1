package com.jetbrains.toolbox.enterprise

/**
 * An IDE's request for the organization's token, passed on the command line: the token the IDE
 * names itself with ([token]), matched against the local IDEs, where the answer goes ([callbackUrl], authorized by [callbackToken]), and
 * whether a new token is wanted rather than the current one ([requireNew]).
 */
data class EnterpriseIntelliJAuthRequest(
  val token: String,
  val callbackUrl: String,
  val callbackToken: String,
  val requireNew: Boolean = false,
)
