package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ToolWithVersions

/**
 * Action that starts a complete scan for local installations of tools.
 */
internal class LocalScanAction(private val toolManager: ToolManagerImpl) {

  /**
   * The tools map is ignored. Every change starts a full local scan, called with false.
   */
  suspend operator fun invoke(tools: Map<ApplicationType, ToolWithVersions>) {
    toolManager.localToolProvider.initiateCompleteScan(false)
  }
}
