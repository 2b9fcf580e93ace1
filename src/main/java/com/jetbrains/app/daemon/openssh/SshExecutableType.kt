package com.jetbrains.app.daemon.openssh

/**
 * Which ssh client an executable is: OpenSSH, or the OpenSSH build that ships with Windows.
 */
enum class SshExecutableType {
  OPENSSH,
  OPENSSH_WINDOWS,
}
