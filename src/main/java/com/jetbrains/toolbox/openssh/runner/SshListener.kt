package com.jetbrains.toolbox.openssh.runner

/**
 * Hears the ssh and ssh-add runs of a connection; each step does nothing unless overridden.
 */
interface SshListener {
  suspend fun beforeSsh(context: SshContext) {}

  suspend fun afterSsh(context: SshContext) {}

  /**
   * Called before ssh-add adds a key; [SshAddContext.cancel] skips the key.
   */
  suspend fun beforeSshAdd(context: SshAddContext) {}

  suspend fun afterSshAdd(context: SshAddContext, result: SshAddResult) {}

  /**
   * ssh-add asked the askpass program for the key's passphrase.
   */
  suspend fun onSshAddAskpassRequest(context: SshAddContext) {}
}
