/*
 * Groups the well-known paths, a settings path, and an Okio and a NIO file system into one value.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.common.WellKnownPaths

import okio.FileSystem
import okio.Path
import java.nio.file.FileSystem as NioFileSystem

data class ToolboxApplicationBootstrapDependencies(
  val wellKnownPaths: WellKnownPaths,
  val pathToSettings: Path,
  val fileSystem: FileSystem,
  val nioFileSystem: NioFileSystem
)
