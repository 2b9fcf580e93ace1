/*
 * Responds to a checking-for-updates status by calling the manager's refreshAllTools.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus

internal suspend fun ToolManagerImpl.refreshOnStatus(status: CheckingForUpdatesStatus) {
    refreshAllTools()
}
