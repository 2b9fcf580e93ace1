/*
 * Caches one SSH connection per environment id, paired with the connection info it was built from.
 * connect reuses a pooled connection when its info equals the requested info; otherwise it builds
 * a replacement and overwrites the entry. Subclasses decide how connections are actually created.
 * The mutex guards every read and write of the pool.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class SshConnectionService {

  private val mutex = Mutex()

  private val pool = mutableMapOf<DevEnvironmentId, Pair<SshConnectionInfo, SshConnection>>()

  suspend fun connect(devEnvironmentId: DevEnvironmentId, sshConnectionInfo: SshConnectionInfo): SshConnection {
    val result = mutex.withLock {
      if (pool.containsKey(devEnvironmentId)) {
        pool[devEnvironmentId]!!
      } else {
        val newConnection = createNewSshConnection(devEnvironmentId, sshConnectionInfo)
        val result = sshConnectionInfo to newConnection
        pool[devEnvironmentId] = result
        result
      }
    }

    val (connectionInfo, connection) = result

    // Equality of the info decides reuse; an entry created just above always matches, so that path
    // returns here.
    if (connectionInfo == sshConnectionInfo) {
      return connection
    }

    // The pooled connection was made with different connection info, so it is replaced
    val res = createNewSshConnection(devEnvironmentId, sshConnectionInfo)

    mutex.withLock {
      pool[devEnvironmentId] = sshConnectionInfo to res
    }

    return res
  }

  protected abstract suspend fun createNewSshConnection(devEnvironmentId: DevEnvironmentId, sshConnectionInfo: SshConnectionInfo): SshConnection
}
