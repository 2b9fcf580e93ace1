package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * A tool whose directories stayed behind, with those paths, their total size in bytes and when
 * they were last changed.
 */
@Serializable
data class LeftoverToolWithInfoDto(
  val tool: LeftoverToolDto,
  val paths: List<String>,
  val totalSize: Long,
  @Serializable(InstantIso8601Serializer::class)
  val lastModifiedAt: Instant?,
)
