/*
 * Pairs an original path with a second path, serializing both through OkioPathSerializer so
 * instances round-trip with kotlinx.serialization.
 */
package com.jetbrains.toolbox.common.filesystem

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
public data class WorkingCopy(
  @Serializable(with = OkioPathSerializer::class)
  val original: Path,
  @Serializable(with = OkioPathSerializer::class)
  val path: Path
)
