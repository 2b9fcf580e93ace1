package com.jetbrains.toolbox.openssh.runner

import kotlinx.coroutines.CoroutineScope

/**
 * The ssh agent the connection's keys are added to.
 */
interface SshAgentInterface {
  /** Whether the agent holds the key whose private half is at [keyPath]. */
  suspend fun isInAgent(keyPath: String): Boolean

  /** Adds the key at [keyPath]; ssh-add asks its passphrase through askpass, in [context]'s session. */
  suspend fun addToAgent(context: SshAddContext, keyPath: String): SshAddResult
}

/**
 * Makes the agent interface of one runner: [sshAddExecutable] with [initialEnvironment] (the
 * askpass variables among them); [onAskpassRequestListeners] hear each askpass request of ssh-add.
 */
fun interface SshAgentInterfaceFactory {
  fun create(
    sshAddExecutable: String,
    initialEnvironment: Map<String, String>,
    onAskpassRequestListeners: List<SshListener>,
    scope: CoroutineScope,
  ): SshAgentInterface
}
