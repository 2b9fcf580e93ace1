package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import kotlinx.serialization.Serializable

/**
 * Sizes are in bytes; the flags tell which cleanup is running now.
 */
@Serializable
data class DiskUsageDto(
  val downloadCacheSize: Long,
  val backupsSize: Long,
  val leftoversSize: Long,
  val hasLeftovers: Boolean,
  val cleaningDownloadCache: Boolean,
  val removingPreviousVersions: Boolean,
)
