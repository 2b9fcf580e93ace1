/*
 * Wraps another connection service so that each distinct connection info is connected once, and
 * that same connection is returned on later calls.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Represents a pool for caching SSH connections, keyed by [ConnectionInfo].
 *
 * For now, it's never cleared.
 */
class PooledSshConnectionService(private val underlyingConnectionService: SshConnectionService) :
    SshConnectionService {

    private val mutex = Mutex()
    private val pool = LinkedHashMap<ConnectionInfo, SshConnection>()

    override suspend fun connect(
        openSshConfig: OpenSshConfig,
        connectionInfo: ConnectionInfo
    ): SshConnection {
        // The lock is held across the underlying connect, so concurrent calls for any key run one
        // at a time; a connect that throws stores nothing, so the next call retries.
        return mutex.withLock {
            var connection = pool[connectionInfo]
            if (connection == null) {
                connection = underlyingConnectionService.connect(openSshConfig, connectionInfo)
                pool[connectionInfo] = connection
            }

            connection
        }
    }
}
