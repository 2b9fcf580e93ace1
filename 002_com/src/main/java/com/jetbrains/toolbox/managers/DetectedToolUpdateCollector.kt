/*
 * Hands each emitted DetectedToolUpdate to the tool manager's processUpdate, suspending until that
 * call returns before the next value arrives.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.provider.DetectedToolUpdate
import kotlinx.coroutines.flow.FlowCollector

internal class DetectedToolUpdateCollector(private val toolManager: ToolManagerImpl) : FlowCollector<DetectedToolUpdate> {
	override suspend fun emit(value: DetectedToolUpdate) {
		toolManager.processUpdate(value)
	}
}
