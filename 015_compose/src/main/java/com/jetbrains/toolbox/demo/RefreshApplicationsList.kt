/*
 * Asks the application manager to schedule a refresh of the applications list, tagged as a user
 * request.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelUpdateReason

internal suspend fun refreshApplicationsList(applicationManager: ApplicationManager) {
    applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
}
