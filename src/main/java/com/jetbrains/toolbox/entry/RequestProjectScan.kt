/*
 * Requests a project rescan by emitting a SCAN event on the given refresh trigger.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import com.jetbrains.toolbox.project.ProjectRefreshTrigger

suspend fun requestProjectScan(
    projectRefreshTrigger: ProjectRefreshTrigger,
    checkingForUpdatesStatus: CheckingForUpdatesStatus,
) {
    projectRefreshTrigger.emit(ProjectRefreshTrigger.Event.SCAN)
}
