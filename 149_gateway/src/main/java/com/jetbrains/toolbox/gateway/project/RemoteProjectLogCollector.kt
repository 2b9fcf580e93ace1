package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.project.ProjectId
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Collects the logs of one remote environment for a project of it, with the remote tool the project opens in first.
 */
internal class RemoteProjectLogCollector(
    private val environmentId: DevEnvironmentId,
    private val projectManager: ProjectManager,
    private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
    private val coroutineScope: CoroutineScope,
) : ProjectLogCollector {
    override fun collectLogs(projectId: ProjectId) {
        val model = projectManager.state.value
        val remoteChannelId = model.launchMethodsForProjects[projectId].orEmpty().entries
            .sortedByDescending { it.value }
            .firstNotNullOfOrNull { (model[it.key] as? RemoteToolLaunchMethod)?.remoteChannelId }
        coroutineScope.launch { remoteDevLogArchiveCollector.collectAllLogs(environmentId, remoteChannelId) }
    }
}
