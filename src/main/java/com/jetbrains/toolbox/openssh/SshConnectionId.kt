package com.jetbrains.toolbox.openssh

/**
 * Names one ssh connection (user, host, port and a hash of its settings); logs, dumps and askpass
 * sessions are filed under it.
 */
data class SshConnectionId(val id: String) {
  override fun toString(): String = id
}
