package com.jetbrains.toolbox.openssh

/**
 * A step of an ssh authentication, as read from the ssh client's output.
 */
sealed interface SshEvent {
  data class AuthenticationStarted(val host: String, val user: String) : SshEvent

  data class AuthenticationMethodStarted(val method: String) : SshEvent

  data object AuthenticationFinished : SshEvent

  data object AuthenticationFailed : SshEvent

  /**
   * ssh asked the askpass program for an answer.
   */
  data object AskpassRequested : SshEvent
}
