/*
 * Serializable record of a path's FileSize and last-modified Instant; the okio Path is encoded
 * through OkioPathSerializer, since it has no built-in serializer.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
data class DirectoryDiskUsage(
  @Serializable(with = OkioPathSerializer::class)
  val path: Path,
  val size: FileSize,
  val lastModifiedAt: Instant,
)
