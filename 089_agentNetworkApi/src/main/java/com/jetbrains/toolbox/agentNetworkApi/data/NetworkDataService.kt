/*
 * Declares a kotlinx.rpc service for fetching image data or text by typed ID, and either lookup
 * may return null.
 */
package com.jetbrains.toolbox.agentNetworkApi.data

import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import kotlinx.rpc.annotations.Rpc

@Rpc
interface NetworkDataService {
  suspend fun getImageById(id: DataIdDto.ImageIdDto): SerializableImageData?
  suspend fun getText(id: DataIdDto.TextIdDto): String?
}
