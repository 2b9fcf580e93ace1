package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.data.dto.collectDataIdsFrom
import kotlinx.serialization.Serializable

/**
 * The builds a tool can change to: its update, the update that was skipped, and the downgrade.
 */
@Serializable
data class ChangeOptionsDescriptionDto(
  val update: AvailableToolBuildDto?,
  val skippedUpdate: AvailableToolBuildDto?,
  val downgrade: AvailableToolBuildDto?,
  val status: ChangeOptionsStatusDto,
  val failedUpdate: Boolean,
) : ContainsDataId {
  override val allDataIds: Set<DataIdDto> = collectDataIdsFrom(update, skippedUpdate, downgrade)
}
