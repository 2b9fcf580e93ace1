/*
 * Single-method interface that builds a log prefix from a host and user name.
 */
package com.jetbrains.app.daemon.ssh.deploy

interface SshDeployLoggingCallbacks {
  fun getLogMessagePrefix(host: String, userName: String): String
}
