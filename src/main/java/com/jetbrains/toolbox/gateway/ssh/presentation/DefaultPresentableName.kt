package com.jetbrains.toolbox.gateway.ssh.presentation

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo

/** The name an SSH destination is shown under when it has no alias: `user@host`, with `:port` when a port is set. */
fun SshConnectionInfo.defaultPresentableName(): String = buildString {
  userName?.let { append(it).append('@') }
  append(host)
  if (port != 0) append(':').append(port)
}
