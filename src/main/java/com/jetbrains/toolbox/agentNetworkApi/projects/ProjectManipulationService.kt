package com.jetbrains.toolbox.agentNetworkApi.projects

import com.jetbrains.toolbox.agentNetworkApi.projects.dto.ProjectListDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * The projects found on the remote side; null until the first scan is done.
 */
@Rpc
interface ProjectManipulationService {
  fun getProjects(): Flow<ProjectListDto?>

  suspend fun refreshProjects()
}
