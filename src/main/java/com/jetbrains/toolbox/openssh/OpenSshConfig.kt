package com.jetbrains.toolbox.openssh

import com.jetbrains.toolbox.platform.network.PortRange
import kotlinx.coroutines.flow.StateFlow

/**
 * What the user configured for ssh connections; the flows follow later changes of the settings.
 */
interface OpenSshConfig {
  /**
   * Answers password, passphrase and host key prompts.
   */
  val promptHandler: SshPromptHandler

  /**
   * The local ports dynamic forwarding may use; null means SshDefaults' range.
   */
  val dynamicForwardingPortRangeOverride: StateFlow<PortRange?>

  /**
   * The ssh executable the user chose; null means the recommended one found on the machine.
   */
  val sshExecutableOverride: StateFlow<String?>
}
