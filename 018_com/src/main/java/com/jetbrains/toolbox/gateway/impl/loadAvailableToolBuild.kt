/*
 * Maps an optional available-build DTO to the model type, first fetching from the remote data
 * manager the data entries named by its allDataIds.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.tools.model.AvailableToolBuild

private suspend fun RemoteToolStateManager.loadAvailableToolBuild(
    build: AvailableToolBuildDto?,
): AvailableToolBuild? {
    // A null DTO returns null and no data is fetched.
    return build?.let {
        DtoMappers.toAvailableToolBuild(it, remoteDataManager.getAll(it.allDataIds))
    }
}
