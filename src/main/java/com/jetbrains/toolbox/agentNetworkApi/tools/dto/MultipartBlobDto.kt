package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * Frames of a blob transferred in multiple parts: [BeginDto], [PartDto], [EndDto] and [ErrorDto].
 *
 * Part payloads are base64-encoded strings.
 */
@Serializable
sealed interface MultipartBlobDto {
  /** Header frame: content type, plus total size and number of parts if known. */
  @Serializable
  data class BeginDto(val contentType: String, val totalSize: Long?, val parts: Long? = null) : MultipartBlobDto

  /** Payload frame holding one base64-encoded chunk. */
  @Serializable
  data class PartDto(val base64Content: String) : MultipartBlobDto

  /** End frame. */
  @Serializable
  data object EndDto : MultipartBlobDto

  /** Failure frame; [reason] explains why. */
  @Serializable
  data class ErrorDto(val reason: String) : MultipartBlobDto
}
