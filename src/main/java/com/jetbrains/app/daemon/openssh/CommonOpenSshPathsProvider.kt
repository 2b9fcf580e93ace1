package com.jetbrains.app.daemon.openssh

import com.jetbrains.toolbox.openssh.SshExecutable

/**
 * The OpenSSH clients found in the usual places of this machine.
 */
interface CommonOpenSshPathsProvider {
  /**
   * Every working client found, the recommended one first.
   */
  val paths: List<SshExecutable>

  fun getDefaultRecommendedExecutable(): SshExecutable?
}
