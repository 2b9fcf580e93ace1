/*
 * Declares the enterprise configurator, which joins the install and update configurator roles and
 * adds one suspend hook for refreshes.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import kotlinx.coroutines.flow.StateFlow

interface EnterpriseToolConfigurator : ToolInstallConfigurator, ToolUpdateConfigurator {
  
  /**
   * Receives the update-check status flow and the tool manager when a refresh happens.
   */
  suspend fun updateEnterpriseConfigurationOnRefresh(
    statusFlow: StateFlow<CheckingForUpdatesStatus>,
    toolManager: ToolManager,
  )
  
}
