package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ToolWithVersions

/**
 * Action that refreshes all tools of the tool manager whenever the tool map changes.
 */
internal class RefreshAllToolsAction(private val toolManager: ToolManagerImpl) {

  /**
   * The tools map is ignored. Any change to it triggers a refresh of every tool.
   */
  suspend operator fun invoke(tools: Map<ApplicationType, ToolWithVersions>) {
    toolManager.refreshAllTools()
  }
}
