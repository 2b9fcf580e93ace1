/*
 * Converts leftover-tool records to and from their network DTO form, copying the tool id, display
 * name and version field for field.
 */
package com.jetbrains.toolbox.agent.network.mappers

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolDto
import com.jetbrains.toolbox.diskUsage.LeftoverTool

internal fun LeftoverTool.toDto(): LeftoverToolDto = LeftoverToolDto(
  toolId = toolId,
  displayName = displayName,
  version = version,
)

internal fun LeftoverToolDto.toLeftoverTool(): LeftoverTool = LeftoverTool(
  toolId = toolId,
  displayName = displayName,
  version = version,
)
