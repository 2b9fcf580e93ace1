package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.manager.ApplicationManager

/**
 * From [com.jetbrains.toolbox.ui.ToolboxUi.ApplicationShortcuts].
 *
 * Schedules a refresh of the applications list on user request.
 *
 */
suspend fun refreshApplicationsFromShortcut(applicationManager: ApplicationManager) {
    // USER_REQUEST records that the user, not the app, asked for this refresh.
    applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
}
