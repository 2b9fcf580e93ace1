/*
 * Converts an available-tools list DTO to the model after loading every data entry named by its
 * allDataIds.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolsListDto
import com.jetbrains.toolbox.tools.model.AvailableToolsList

private suspend fun RemoteToolStateManager.loadAvailableToolsList(
    list: AvailableToolsListDto,
): AvailableToolsList {
    // The parameter is not nullable, so the data lookup runs on every call.
    return list.toAvailableToolsList(remoteDataManager.getAll(list.allDataIds))
}
