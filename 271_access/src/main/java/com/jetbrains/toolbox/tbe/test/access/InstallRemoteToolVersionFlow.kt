/*
 * Wraps an upstream flow so that each collect runs the selection in
 * InstallRemoteToolVersionCollector.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.AvailableVersions
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InstallRemoteToolVersionFlow(
  private val upstream: Flow<AvailableVersions?>,
  private val versionName: String?,
  private val qualityName: String?
) : Flow<AvailableVersions.Version> {
  override suspend fun collect(collector: FlowCollector<AvailableVersions.Version>) {
    // A fresh collector is built per collect, so no state carries between collections.
    upstream.collect(InstallRemoteToolVersionCollector(collector, versionName, qualityName))
  }
}
