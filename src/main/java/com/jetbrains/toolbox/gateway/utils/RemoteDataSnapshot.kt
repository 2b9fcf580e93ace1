/*
 * Read-only typed lookup over fetched remote data. Each get returns null for a null id, a missing
 * entry, or a value of the wrong type.
 */
package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.tools.image.ImageData

@JvmInline
value class RemoteDataSnapshot(private val data: Map<DataIdDto, Any?>) {

  operator fun get(id: DataIdDto.ImageIdDto?): ImageData? {
    // The elvis return exits get early when the id is null.
    return data[id ?: return null] as? ImageData
  }

  operator fun get(id: DataIdDto.TextIdDto?): String? {
    return data[id ?: return null] as? String
  }
}
