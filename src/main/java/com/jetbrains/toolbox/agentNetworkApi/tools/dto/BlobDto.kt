package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * Binary content with its MIME type; the bytes travel as Base64 text.
 */
@Serializable
data class BlobDto(
  val mimeType: String,
  val base64Content: String,
)
