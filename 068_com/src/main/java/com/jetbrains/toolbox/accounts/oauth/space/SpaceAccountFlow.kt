/*
 * Presents an untyped source flow as a flow of SpaceAccount lists by collecting the source through
 * a SpaceAccountFlowCollector wrapped around each downstream collector.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.accounts.SpaceAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SpaceAccountFlow(private val flow: Flow<Any>) : Flow<List<SpaceAccount>> {
  override suspend fun collect(collector: FlowCollector<List<SpaceAccount>>) = flow.collect(SpaceAccountFlowCollector(collector))
}
