/*
 * Contract for waiting up to a timeout for daemon SSH APIs; null means none.
 */
package com.jetbrains.toolbox.gateway.ssh.daemon

import kotlin.time.Duration

interface DaemonSshApiProvider {
    suspend fun await(timeout: Duration): DaemonSshApis?
}
