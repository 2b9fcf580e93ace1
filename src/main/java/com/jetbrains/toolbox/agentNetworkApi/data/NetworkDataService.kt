package com.jetbrains.toolbox.agentNetworkApi.data

import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.BlobDto
import kotlinx.rpc.annotations.Rpc

/**
 * Calls go over kotlinx.rpc, so every method suspends; both lookups may return null, so callers
 * must handle an identifier with no stored content.
 */
@Rpc
interface NetworkDataService {
    /**
     * Retrieve an image by its identifier
     * @param id An identifier of the image to retrieve
     * @return A [BlobDto] instance holding content of the requested image
     */
    suspend fun getImage(id : DataIdDto.ImageIdDto) : BlobDto?

    /**
     * Retrieve a text [String] by its identifier
     * @param id An identifier of the text to retrieve
     * @return A [String] held in the text storage with such identifier
     */
    suspend fun getText(id : DataIdDto.TextIdDto) : String?
}
