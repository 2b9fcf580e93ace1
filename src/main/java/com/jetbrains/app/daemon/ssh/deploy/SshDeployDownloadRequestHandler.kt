/*
 * Suspending callback that takes remote and local paths, an SSH connection and process, and an
 * overwrite flag.
 */
package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.ssh.SshConnection
import com.jetbrains.app.ssh.SshProcess

interface SshDeployDownloadRequestHandler {
  suspend fun handleDownloadRequest(
    remotePath: String,
    localPath: String,
    connection: SshConnection,
    process: SshProcess,
    overwrite: Boolean
  )
}
