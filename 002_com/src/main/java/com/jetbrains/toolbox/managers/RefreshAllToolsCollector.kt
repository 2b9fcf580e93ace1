/*
 * Calls refreshAllTools on the tool manager for every emitted Boolean, whether it is true or
 * false.
 */
package com.jetbrains.toolbox.managers

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshAllToolsCollector(private val toolManager: ToolManagerImpl) : FlowCollector<Boolean> {
	override suspend fun emit(value: Boolean) {
		toolManager.refreshAllTools()
	}
}
