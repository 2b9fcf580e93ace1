/*
 * Maps each storage map from the source flow to the set of tool directory paths that
 * frontendToolDirectories derives from it, emitting one set per map.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.manager.tool.frontendToolDirectories
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import okio.Path

internal class DiskUsageDirectoriesFlow(private val source: Flow<Map<*, *>>) : Flow<Set<Path>> {
  override suspend fun collect(collector: FlowCollector<Set<Path>>) {
    source.collect { storage ->
      collector.emit(storage.frontendToolDirectories())
    }
  }
}
