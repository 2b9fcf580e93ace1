/*
 * Schedules an applications-list refresh on the application manager, marked as requested by the
 * user.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.manager.ApplicationManager

suspend fun refreshApplicationsList(applicationManager: ApplicationManager)
{
    applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
}
