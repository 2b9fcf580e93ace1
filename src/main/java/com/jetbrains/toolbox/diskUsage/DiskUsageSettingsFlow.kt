/*
 * Narrows a stream of self settings to their disk usage section, emitting one value for each
 * settings value upstream.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.settings.DiskUsageSettings
import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DiskUsageSettingsFlow(private val source: Flow<SelfSettings>) : Flow<DiskUsageSettings> {
  override suspend fun collect(collector: FlowCollector<DiskUsageSettings>) {
    // Nothing is read from the source until a collector calls collect, and each collector starts
    // its own collection.
    source.collect { selfSettings ->
      collector.emit(selfSettings.diskUsage)
    }
  }
}
