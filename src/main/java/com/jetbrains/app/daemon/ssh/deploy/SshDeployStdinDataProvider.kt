/*
 * Suspending supplier of stdin bytes that may return null instead of data.
 */
package com.jetbrains.app.daemon.ssh.deploy

interface SshDeployStdinDataProvider {
  suspend fun getStdinData(): ByteArray?
}
