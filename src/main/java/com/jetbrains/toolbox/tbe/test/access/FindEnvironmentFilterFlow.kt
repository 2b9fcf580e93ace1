/*
 * Wraps an upstream flow of environment lists so each collect goes through
 * FindEnvironmentFilterCollector, forwarding only non-null lists where some environment id
 * contains a regex match.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FindEnvironmentFilterFlow(
  private val upstream: Flow<List<DevEnvironment>?>,
  private val regex: Regex
) : Flow<List<DevEnvironment>?> {
  override suspend fun collect(collector: FlowCollector<List<DevEnvironment>?>) {
    upstream.collect(FindEnvironmentFilterCollector(collector, regex))
  }
}
