/*
 * Collects the remote-dev logs of one environment into an archive and returns its path.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.api.remoteDev.logs.LogCollector
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import java.nio.file.Path

internal class LogCollectorImpl(
    private val devEnvironmentProviderId: String,
    private val remoteDevLogCollector: RemoteDevLogArchiveCollector,
) : LogCollector {
    override suspend fun collect(environmentId: String): Path {
        // The environment id is scoped by the provider id fixed at construction, so each instance
        // serves one provider.
        val id = DevEnvironmentId(DevEnvironmentProviderId(devEnvironmentProviderId), environmentId)
        val archiveFile = remoteDevLogCollector.collectAllLogs(id, null, false)
        return archiveFile.toNioPath()
    }
}
