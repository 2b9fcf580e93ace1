/*
 * Serializable entry naming an executable, its arguments and an optional icon.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import kotlinx.serialization.Serializable

@Serializable
data class ChildToolDto(
  val title: String,
  val icon: DataIdDto.ImageIdDto?,
  val executable: String,
  val arguments: List<String>?,
) : ContainsDataId {
  /**
   * Holds the icon when it is set; otherwise the set is empty.
   */
  override val allDataIds: Set<DataIdDto> = setOfNotNull(icon)
}
