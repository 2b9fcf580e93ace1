/*
 * Offers three deploy target choices: Windows, NotWindows, or Auto.
 */
package com.jetbrains.app.daemon.ssh.deploy

enum class DeploymentTarget {
  Windows,
  NotWindows,
  Auto,
}
