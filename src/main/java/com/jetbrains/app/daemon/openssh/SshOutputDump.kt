package com.jetbrains.app.daemon.openssh

/**
 * The saved outputs of ssh processes; the start cleans them up.
 */
interface SshOutputDump {
  /**
   * Deletes the oldest saved outputs beyond the kept number.
   */
  suspend fun cleanup()
}
