package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.feed.WhatsNewLink
import kotlinx.serialization.Serializable

/**
 * The release notes travel as a text id; the text itself is fetched through the data service.
 */
@Serializable
data class WhatsNewDto(
  val fullHtml: DataIdDto.TextIdDto?,
  val link: WhatsNewLink?,
) : ContainsDataId {
  override val allDataIds: Set<DataIdDto> = setOfNotNull(fullHtml)
}
