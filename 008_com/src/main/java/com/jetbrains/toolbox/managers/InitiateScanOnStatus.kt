/*
 * Responds to a checking-for-updates status by starting a complete local tool scan.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus

internal suspend fun ToolManagerImpl.initiateScanOnStatus(status: CheckingForUpdatesStatus) {
    localToolProvider.initiateCompleteScan()
}
