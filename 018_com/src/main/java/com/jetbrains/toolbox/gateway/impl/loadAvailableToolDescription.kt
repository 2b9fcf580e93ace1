/*
 * Maps an optional available-tool description DTO to its model, first loading the data entries
 * named by its allDataIds through the remote data manager.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolDescriptionDto
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.tools.model.AvailableToolDescription

private suspend fun RemoteToolStateManager.loadAvailableToolDescription(
    description: AvailableToolDescriptionDto?,
): AvailableToolDescription? {
    // A null input returns null, so getAll runs only when a DTO is present.
    return description?.let {
        DtoMappers.toAvailableToolDescription(it, remoteDataManager.getAll(it.allDataIds))
    }
}
