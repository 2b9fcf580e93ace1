/*
 * Turns each emitted set of directories into their combined size on the given file system,
 * measuring from disk again for every new set.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.common.io.sum
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import okio.FileSystem
import okio.Path

internal class DiskUsageSizeFlow(
  private val source: Flow<Set<Path>>,
  private val fileSystem: FileSystem
) : Flow<FileSize> {
  override suspend fun collect(collector: FlowCollector<FileSize>) {
    source.collect { directories ->
      val sizes = directories.map { fileSystem.calculateSizeRecursively(it) }
      collector.emit(sizes.sum())
    }
  }
}
