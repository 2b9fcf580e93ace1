/*
 * Records bytes used by old builds and the download cache, plus leftover directory entries; each
 * field defaults to zero or empty.
 */
package com.jetbrains.toolbox.datamodel

public data class DiskUsage public constructor(
  public val oldBuildsBytes: kotlin.Long = 0,
  public val downloadCacheBytes: kotlin.Long = 0,
  public val leftoverIDEDirectoryInfo: kotlin.collections.List<LeftoverIDEDirectoryInfo> = emptyList(),
)
