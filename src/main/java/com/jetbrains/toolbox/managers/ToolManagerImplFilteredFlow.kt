/*
 * A Flow that yields only the true values of its source.
 */
package com.jetbrains.toolbox.managers

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ToolManagerImplFilteredFlow(private val source: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect starts a new collection of the source.
        source.collect(ToolManagerImplFilteredCollector(collector))
    }
}
