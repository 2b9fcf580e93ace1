package com.jetbrains.toolbox.openssh

/**
 * A problem ssh reported while it ran.
 */
sealed interface SshError {
  /**
   * The server refused the port forwarding that was asked for.
   */
  data object ForwardingProhibited : SshError

  /**
   * Another ssh agent answered instead of the configured one; [message] is what ssh said.
   */
  data class SshAgentConflict(val message: String) : SshError
}
