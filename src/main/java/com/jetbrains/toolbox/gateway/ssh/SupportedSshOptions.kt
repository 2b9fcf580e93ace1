package com.jetbrains.toolbox.gateway.ssh

/** The `ssh` options an endpoint takes over from a connection string: port, identity file and config file. */
object SupportedSshOptions {
  val options = setOf("-p", "-i", "-F")
}
