package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A remote project's logs are the logs of its environment: the archive of every remote tool's logs.
 */
class RemoteProjectLogCollector(
    private val environmentId: DevEnvironmentId,
    projectManager: ProjectManager,
    private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
    private val coroutineScope: CoroutineScope,
) : ProjectLogCollector {
    override fun collectLogs(projectId: ProjectId) {
        coroutineScope.launch { remoteDevLogArchiveCollector.collectAllLogs(environmentId, null) }
    }
}
