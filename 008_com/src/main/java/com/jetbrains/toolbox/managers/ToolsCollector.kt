/*
 * Adapts environment descriptors into their tools section, forwarding each descriptor's tools to
 * the wrapped collector unchanged and without filtering.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor

import kotlinx.coroutines.flow.FlowCollector

internal class ToolsCollector(private val c: FlowCollector<EnvironmentDescriptor.Tools>) : FlowCollector<EnvironmentDescriptor> {
    override suspend fun emit(value: EnvironmentDescriptor) {
        c.emit(value.tools)
    }

}
