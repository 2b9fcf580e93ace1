/*
 * Presents a nullable, untyped source flow as a flow of ToolboxEnterpriseAccount lists by
 * collecting the source through an AccountFlowCollector wrapped around each downstream collector.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ToolboxEnterpriseAccountFlow(private val flow: Flow<Any?>) : Flow<List<ToolboxEnterpriseAccount>> {
  override suspend fun collect(collector: FlowCollector<List<ToolboxEnterpriseAccount>>) = flow.collect(AccountFlowCollector(collector));
}
