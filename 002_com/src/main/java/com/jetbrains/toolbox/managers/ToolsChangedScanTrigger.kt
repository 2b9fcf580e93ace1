/*
 * Runs initiateCompleteScan on the manager's local tool provider for each AvailableTools value,
 * without reading that value.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.AvailableTools

internal class ToolsChangedScanTrigger(private val toolManager: ToolManagerImpl) {
	suspend operator fun invoke(value: AvailableTools) {
		toolManager.localToolProvider.initiateCompleteScan()
	}
}
