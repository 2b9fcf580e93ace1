/*
 * Flow of provider names that collects the upstream provider flow through a
 * PluginServiceLocatorNameCollector, so each null provider is emitted as the id instead.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PluginServiceLocatorNameFlow(private val upstream: Flow<DevEnvironmentProvider?>, private val id: String) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(PluginServiceLocatorNameCollector(collector, id))
  }
}
