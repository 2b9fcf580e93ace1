/*
 * Each call runs initiateCompleteScan on the manager's local tool provider, ignoring the Boolean.
 */
package com.jetbrains.toolbox.managers

internal class RefreshRequestScanTrigger(private val toolManager: ToolManagerImpl) {
	suspend operator fun invoke(value: Boolean) {
		toolManager.localToolProvider.initiateCompleteScan()
	}
}
