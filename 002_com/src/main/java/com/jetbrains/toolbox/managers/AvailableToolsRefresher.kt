/*
 * Ignores the AvailableTools value it receives and calls refreshAllTools on the tool manager each
 * time it is invoked.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.AvailableTools

internal class AvailableToolsRefresher(private val toolManager: ToolManagerImpl) {
	suspend operator fun invoke(value: AvailableTools) {
		toolManager.refreshAllTools()
	}
}
