/*
 * Turns an optional what's-new DTO into a WhatsNew by loading its referenced data from the remote
 * data manager, or yields null without one.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.WhatsNewDto
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.gateway.utils.DtoMappers

internal suspend fun RemoteToolStateManager.toWhatsNewOrNull(whatsNewData: WhatsNewDto?): WhatsNew? {
  if (whatsNewData == null) return null

  return with (remoteDataManager) {
    // Loads all ids the DTO lists so the mapper gets that data alongside the DTO.
    val data = getAll(whatsNewData.allDataIds)

    DtoMappers.toWhatsNew(whatsNewData, data)
  }
}
