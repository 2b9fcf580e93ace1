/*
 * Wraps source so that each collection routes its Boolean values through an InstalledMapCollector
 * built around the downstream collector.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ToolsListViewModelImplInstalledMapFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(InstalledMapCollector(collector))
    }
}
